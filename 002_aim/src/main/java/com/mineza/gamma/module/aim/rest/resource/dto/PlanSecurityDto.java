/*
 * Maps plan security between the JSON wire form and LlmProxyPlanSecurity in both directions.
 * Jackson picks the record from the "type" property on input and writes that property on output.
 * Each toCore wraps its configuration unchanged in the matching core variant. fromCore is the
 * outbound path: API key and OAuth2 configurations pass through as they are, but JWT
 * configurations first go through redactSharedSecret, so a client may read back a JWT
 * configuration without the resolver parameter it sent.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.llm.model.ApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.JwtConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.OAuthConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * Wire-format mirror of {@link LlmProxyPlanSecurity} with Jackson discriminator.
 * MTLS / KeyLess carry no body so they stay empty records; ApiKey / Jwt / OAuth2
 * carry their config objects directly.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // These names are the wire values of "type", and renaming one changes both the JSON that
        // is accepted and the JSON that is emitted.
        @JsonSubTypes.Type(value = PlanSecurityDto.KeyLess.class, name = "KEY_LESS"),
        @JsonSubTypes.Type(value = PlanSecurityDto.Mtls.class, name = "MTLS"),
        @JsonSubTypes.Type(value = PlanSecurityDto.ApiKey.class, name = "API_KEY"),
        @JsonSubTypes.Type(value = PlanSecurityDto.Jwt.class, name = "JWT"),
        @JsonSubTypes.Type(value = PlanSecurityDto.OAuth2.class, name = "OAUTH2")
})
public sealed interface PlanSecurityDto
        permits PlanSecurityDto.KeyLess, PlanSecurityDto.Mtls, PlanSecurityDto.ApiKey, PlanSecurityDto.Jwt, PlanSecurityDto.OAuth2 {

    LlmProxyPlanSecurity toCore();

    // The switch over the core type has no default, so adding a core variant without a case here
    // breaks compilation.
    static PlanSecurityDto fromCore(LlmProxyPlanSecurity security) {
        return switch (security) {
            case LlmProxyPlanSecurity.KeyLess ignored -> new KeyLess();
            case LlmProxyPlanSecurity.Mtls ignored -> new Mtls();
            case LlmProxyPlanSecurity.ApiKey apiKey -> new ApiKey(apiKey.configuration());
            case LlmProxyPlanSecurity.Jwt j -> new Jwt(redactSharedSecret(j.configuration()));
            case LlmProxyPlanSecurity.OAuth2 o -> new OAuth2(o.configuration());
        };
    }

    /**
     * Drops the resolver parameter unless it is public (a JWKS URL or an RSA
     * key), so shared secrets are never returned.
     */
    private static JwtConfiguration redactSharedSecret(JwtConfiguration config) {
        // A null configuration or an absent parameter leaves nothing to drop, so it is returned as
        // is.
        if (config == null || config.resolverParameter() == null) {
            return config;
        }
        // When the parameter is not public, a new configuration is built that keeps the signature
        // and resolver kind but sets the parameter to null.
        return isPublicResolverParameter(config)
                ? config
                : new JwtConfiguration(config.signature(), config.publicKeyResolver(), null);
    }

    private static boolean isPublicResolverParameter(JwtConfiguration config) {
        return switch (config.publicKeyResolver()) {
            case JWKS_URL -> true;
            // For example, GIVEN_KEY with a signature whose name starts with RSA_ keeps its
            // parameter. Any other signature name, or a null signature, drops it.
            case GIVEN_KEY -> config.signature() != null && config.signature().name().startsWith("RSA_");
            // The case null branch handles a missing resolver kind, which would otherwise make the
            // switch throw.
            case null, default -> false;
        };
    }

    record KeyLess() implements PlanSecurityDto {
        @Override
        public LlmProxyPlanSecurity toCore() {
            return new LlmProxyPlanSecurity.KeyLess();
        }
    }

    record Mtls() implements PlanSecurityDto {
        @Override
        public LlmProxyPlanSecurity toCore() {
            return new LlmProxyPlanSecurity.Mtls();
        }
    }

    record ApiKey(@NotNull @Valid ApiKeyConfiguration configuration) implements PlanSecurityDto {
        @Override
        public LlmProxyPlanSecurity toCore() {
            return new LlmProxyPlanSecurity.ApiKey(configuration);
        }
    }

    record Jwt(@NotNull @Valid JwtConfiguration configuration) implements PlanSecurityDto {
        @Override
        public LlmProxyPlanSecurity toCore() {
            return new LlmProxyPlanSecurity.Jwt(configuration);
        }
    }

    record OAuth2(@NotNull @Valid OAuthConfiguration configuration) implements PlanSecurityDto {
        @Override
        public LlmProxyPlanSecurity toCore() {
            return new LlmProxyPlanSecurity.OAuth2(configuration);
        }
    }
}
