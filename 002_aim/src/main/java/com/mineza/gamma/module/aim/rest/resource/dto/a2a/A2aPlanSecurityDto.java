/*
 * Carries a plan's security mode on the wire and converts it in both directions. Jackson picks one
 * of five records from the type property, and toCore wraps the record's configuration in the core
 * variant of the same name. fromCore rebuilds a record from stored state. It sends JWT
 * configuration through redactSharedSecret, so a resolver parameter that may be secret is not
 * returned to the client.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.a2a.model.A2aApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aJwtConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuthConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = A2aPlanSecurityDto.KeyLess.class, name = "KEY_LESS"),
        @JsonSubTypes.Type(value = A2aPlanSecurityDto.ApiKey.class, name = "API_KEY"),
        @JsonSubTypes.Type(value = A2aPlanSecurityDto.Jwt.class, name = "JWT"),
        @JsonSubTypes.Type(value = A2aPlanSecurityDto.OAuth2.class, name = "OAUTH2"),
        @JsonSubTypes.Type(value = A2aPlanSecurityDto.Mtls.class, name = "MTLS")
})
public sealed interface A2aPlanSecurityDto
        permits A2aPlanSecurityDto.KeyLess,
                A2aPlanSecurityDto.ApiKey,
                A2aPlanSecurityDto.Jwt,
                A2aPlanSecurityDto.OAuth2,
                A2aPlanSecurityDto.Mtls {

    // Each record hands its configuration object, as received, to the matching core variant;
    // KeyLess and Mtls build an empty one.
    A2aProxyPlanSecurity toCore();

    /** Renders the stored security state back to its wire shape, leaving out a JWT shared secret. */
    static A2aPlanSecurityDto fromCore(A2aProxyPlanSecurity security) {
        // Pattern switch on the stored variant. API key and OAuth2 configurations are returned
        // unchanged, and only JWT goes through redaction.
        return switch (security) {
            case A2aProxyPlanSecurity.KeyLess ignored -> new KeyLess();
            case A2aProxyPlanSecurity.ApiKey apiKey -> new ApiKey(apiKey.configuration());
            case A2aProxyPlanSecurity.Jwt jwt -> new Jwt(redactSharedSecret(jwt.configuration()));
            case A2aProxyPlanSecurity.OAuth2 oauth2 -> new OAuth2(oauth2.configuration());
            case A2aProxyPlanSecurity.Mtls ignored -> new Mtls();
        };
    }

    /** Drops a resolver parameter that may hold a shared secret; a JWKS URL or an RSA given key is public
     * material and passes through verbatim. */
    private static A2aJwtConfiguration redactSharedSecret(A2aJwtConfiguration configuration) {
        // Example: JWKS_URL with a URL parameter keeps it, and GIVEN_KEY with a signature whose
        // name starts with RSA_ keeps its key. GIVEN_KEY with any other signature or a null
        // signature becomes a copy whose parameter is null. A null parameter has nothing to
        // remove.
        if (configuration.resolverParameter() == null || isPublicResolverParameter(configuration)) {
            return configuration;
        }
        // Only the parameter is cleared; the signature and resolver survive, so the reply still
        // shows which verification method is configured.
        return new A2aJwtConfiguration(
                configuration.signature(), configuration.publicKeyResolver(), null);
    }

    private static boolean isPublicResolverParameter(A2aJwtConfiguration configuration) {
        // The null label sends a missing resolver to false instead of throwing. Its parameter is
        // therefore treated as possibly secret and dropped, the same as for any resolver other
        // than the two listed.
        return switch (configuration.publicKeyResolver()) {
            case JWKS_URL -> true;
            case GIVEN_KEY -> configuration.signature() != null
                    && configuration.signature().name().startsWith("RSA_");
            case null, default -> false;
        };
    }

    record KeyLess() implements A2aPlanSecurityDto {
        @Override
        public A2aProxyPlanSecurity toCore() {
            return new A2aProxyPlanSecurity.KeyLess();
        }
    }

    record ApiKey(@NotNull @Valid A2aApiKeyConfiguration configuration) implements A2aPlanSecurityDto {
        @Override
        public A2aProxyPlanSecurity toCore() {
            return new A2aProxyPlanSecurity.ApiKey(configuration);
        }
    }

    record Jwt(@NotNull @Valid A2aJwtConfiguration configuration) implements A2aPlanSecurityDto {
        @Override
        public A2aProxyPlanSecurity toCore() {
            return new A2aProxyPlanSecurity.Jwt(configuration);
        }
    }

    record OAuth2(@NotNull @Valid A2aOAuthConfiguration configuration) implements A2aPlanSecurityDto {
        @Override
        public A2aProxyPlanSecurity toCore() {
            return new A2aProxyPlanSecurity.OAuth2(configuration);
        }
    }

    /** mTLS carries no configuration. */
    record Mtls() implements A2aPlanSecurityDto {
        @Override
        public A2aProxyPlanSecurity toCore() {
            return new A2aProxyPlanSecurity.Mtls();
        }
    }
}
