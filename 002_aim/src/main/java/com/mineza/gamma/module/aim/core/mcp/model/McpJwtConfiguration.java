package com.mineza.gamma.module.aim.core.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mineza.gamma.module.aim.core.deployable.model.OnPlanCreate;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Native MCP-proxy JWT plan configuration: the signature, the public-key resolver (plus its string
 * resolver-parameter), {@code checkRequiredScopes} / {@code requiredScopes}, {@code modeStrict}, and the
 * {@code protectedResourceMetadata}.
 */
public record McpJwtConfiguration(
    @NotNull(message = "JWT plan requires a 'signature'.") Signature signature,
    @NotNull(message = "JWT plan requires a 'publicKeyResolver'.") PublicKeyResolver publicKeyResolver,
    @Nullable String resolverParameter,
    boolean checkRequiredScopes,
    @Nullable List<@NotBlank(message = "JWT plan 'requiredScopes' must not contain blank entries.") String> requiredScopes,
    @Nullable Boolean modeStrict,
    @Valid @Nullable ProtectedResourceMetadata protectedResourceMetadata
) {
    /** Convenience for the minimal configuration (no required scopes, protected-resource metadata, or strict mode). */
    public McpJwtConfiguration(Signature signature, PublicKeyResolver publicKeyResolver, @Nullable String resolverParameter) {
        // The minimal form sets checkRequiredScopes false and leaves requiredScopes, modeStrict
        // and protectedResourceMetadata null.
        this(signature, publicKeyResolver, resolverParameter, false, null, null, null);
    }

    /** Returns a copy with the given resolver-parameter, every other member carried over unchanged. */
    public McpJwtConfiguration withResolverParameter(@Nullable String resolverParameter) {
        return new McpJwtConfiguration(
            signature,
            publicKeyResolver,
            resolverParameter,
            checkRequiredScopes,
            requiredScopes,
            modeStrict,
            protectedResourceMetadata
        );
    }

    /**
     * On plan creation, every resolver except {@link PublicKeyResolver#GATEWAY_KEYS} requires a non-blank
     * {@code resolverParameter}.
     */
    @JsonIgnore
    @AssertTrue(
        groups = OnPlanCreate.class,
        message = "JWT plan with JWKS_URL or GIVEN_KEY resolver requires a non-blank 'resolverParameter'."
    )
    public boolean isResolverParameterPresentWhenRequired() {
        // A null resolver passes here, so only the @NotNull message reports it. This rule runs
        // only in the OnPlanCreate group.
        return publicKeyResolver == null || publicKeyResolver == PublicKeyResolver.GATEWAY_KEYS
            || (resolverParameter != null && !resolverParameter.isBlank());
    }

    /**
     * With {@code publicKeyResolver=JWKS_URL}, a non-blank {@code resolverParameter} must be an absolute
     * {@code http(s)} URL or an expression ({@code {#…}}).
     */
    @JsonIgnore
    @AssertTrue(
        message = "JWT plan with JWKS_URL resolver requires 'resolverParameter' to be an absolute http(s) URL or an expression."
    )
    public boolean isJwksUrlFetchable() {
        // Only a non-blank JWKS_URL parameter is checked here. A missing parameter is left to
        // isResolverParameterPresentWhenRequired.
        if (publicKeyResolver != PublicKeyResolver.JWKS_URL || resolverParameter == null || resolverParameter.isBlank()) {
            return true;
        }
        // An expression is resolved later, so only literal values are checked.
        return resolverParameter.contains("{#") || isHttpUrl(resolverParameter, true);
    }

    /** Cross-field rule: {@code checkRequiredScopes=true} ⇒ a non-empty {@code requiredScopes}. */
    @JsonIgnore
    @AssertTrue(message = "JWT plan with checkRequiredScopes=true requires a non-empty 'requiredScopes'.")
    public boolean isRequiredScopesPresentWhenChecked() {
        // With checkRequiredScopes false, any scopes are accepted, including null. With it true,
        // an empty list fails like null.
        return !checkRequiredScopes || (requiredScopes != null && !requiredScopes.isEmpty());
    }

    /**
     * Whether {@code value} is an absolute {@code http(s)} URL with a host. Unless {@code allowQueryAndFragment}
     * is set, a query or fragment is rejected.
     */
    private static boolean isHttpUrl(String value, boolean allowQueryAndFragment) {
        // The value is trimmed and the scheme matched case-insensitively. A URI without a host
        // fails, such as an http scheme followed by three slashes.
        try {
            var uri = new URI(value.trim());
            String scheme = uri.getScheme();
            boolean httpScheme =
                scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
            boolean bareUrl = allowQueryAndFragment || (uri.getRawQuery() == null && uri.getRawFragment() == null);
            return httpScheme && uri.getHost() != null && bareUrl;
        } catch (URISyntaxException ignored) {
            // Malformed input yields false, so validation reports the constraint message instead
            // of an exception.
            return false;
        }
    }

    /**
     * The JWS signature algorithm.
     */
    public enum Signature {
        /**
         * The RSA_ prefix decides whether McpPlanSecurityCanonicalForm compares a GIVEN_KEY
         * parameter, so only RSA constants may carry it.
         */
        RSA_RS256,
        RSA_RS384,
        RSA_RS512,
        HMAC_HS256,
        HMAC_HS384,
        HMAC_HS512,
    }

    /**
     * How the JWT policy obtains the public key.
     */
    public enum PublicKeyResolver {
        JWKS_URL,
        GIVEN_KEY,
        GATEWAY_KEYS,
    }

    /**
     * The protected-resource metadata block: {@code authorizationServers} is a list of issuer URLs.
     */
    public record ProtectedResourceMetadata(
        @Nullable List<@NotBlank(message = "JWT plan 'authorizationServers' must not contain blank entries.") String> authorizationServers
    ) {
        /**
         * Every non-blank entry must be an absolute {@code http(s)} URL without a query or fragment.
         */
        @JsonIgnore
        @AssertTrue(
            message = "JWT plan 'authorizationServers' must be absolute http(s) issuer URLs without a query or fragment."
        )
        public boolean isAuthorizationServersIssuerUrls() {
            // Null and blank entries pass here and are reported by the element @NotBlank instead.
            // Unlike JWKS_URL, a query or fragment is rejected.
            return authorizationServers == null || authorizationServers.stream().allMatch(
                value -> value == null || value.isBlank() || isHttpUrl(value, false)
            );
        }
    }
}
