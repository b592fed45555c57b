package com.mineza.gamma.module.aim.core.llm.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mineza.gamma.module.aim.core.deployable.model.OnPlanCreate;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

/**
 * Configuration for JWT security.
 *
 * @param signature The signature algorithm to be used.
 * @param publicKeyResolver The resolver type to search for the public / shared key required to check the JWT signature.
 * @param resolverParameter The resolver parameter : JWKS url or given key, depending on the {@code publicKeyResolver}. Cannot be blank if {@code publicKeyResolver} is JWKS_URL or GIVEN_KEY
 */
public record JwtConfiguration(
        @NotNull Signature signature,
        @NotNull PublicKeyResolver publicKeyResolver,
        @Nullable String resolverParameter) {

    public enum Signature {
        RSA_RS256,
        RSA_RS384,
        RSA_RS512,
        HMAC_HS256,
        HMAC_HS384,
        HMAC_HS512
    }

    public enum PublicKeyResolver {
        JWKS_URL,
        GIVEN_KEY,
        GATEWAY_KEYS
    }

    @JsonIgnore
    @AssertTrue(
            groups = OnPlanCreate.class,
            message = "JWT plan with JWKS_URL or GIVEN_KEY resolver requires a non-blank 'resolverParameter'.")
    public boolean isResolverParameterPresentWhenRequired() {
        // GATEWAY_KEYS needs no parameter. JWKS_URL or GIVEN_KEY with null, "" or " " fails.
        return publicKeyResolver == PublicKeyResolver.GATEWAY_KEYS
                || (resolverParameter != null && !resolverParameter.isBlank());
    }
}
