package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The diff-relevant view of a {@link McpProxyPlanSecurity}, compared between desired and current plans.
 */
public sealed interface McpPlanSecurityCanonicalForm
    permits
        McpPlanSecurityCanonicalForm.KeyLess,
        McpPlanSecurityCanonicalForm.Mtls,
        McpPlanSecurityCanonicalForm.ApiKey,
        McpPlanSecurityCanonicalForm.OAuth2,
        McpPlanSecurityCanonicalForm.Unsupported,
        McpPlanSecurityCanonicalForm.Jwt {
    /** Keyless plan. */
    record KeyLess() implements McpPlanSecurityCanonicalForm {}

    /** mTLS plan. */
    record Mtls() implements McpPlanSecurityCanonicalForm {}

    /** API-key — the declared source, the custom header (when enabled), and the propagation flag. */
    record ApiKey(McpApiKeyConfiguration.ApiKeySource source, @Nullable String apiKeyHeader, boolean propagateApiKey)
        implements
            McpPlanSecurityCanonicalForm {}

    /**
     * OAuth2 — the provider name plus the sorted, distinct scopes.
     */
    record OAuth2(
        String provider,
        List<String> scopes
    ) implements McpPlanSecurityCanonicalForm {}

    /**
     * A security mode the MCP module does not support, carried by its policy label.
     */
    record Unsupported(String policyLabel) implements McpPlanSecurityCanonicalForm {}

    /**
     * Native JWT — the diff-relevant slice of {@link McpJwtConfiguration}. Scopes and authorization servers are
     * sorted/distinct so a re-order (or a duplicate) yields an equal form. {@code publicResolverParameter} carries
     * the {@code resolverParameter} only for {@code JWKS_URL} and for {@code GIVEN_KEY} with an RSA signature;
     * otherwise it is {@code null}.
     */
    record Jwt(
        McpJwtConfiguration.Signature signature,
        McpJwtConfiguration.PublicKeyResolver publicKeyResolver,
        @Nullable String publicResolverParameter,
        boolean checkRequiredScopes,
        List<String> requiredScopes,
        @Nullable Boolean modeStrict,
        List<String> authorizationServers
    ) implements McpPlanSecurityCanonicalForm {}

    /** Builds the native-JWT form from the configuration, normalising the multi-valued / optional members. */
    private static McpPlanSecurityCanonicalForm jwt(McpJwtConfiguration c) {
        var resolver = c.publicKeyResolver();
        // The parameter is compared only for JWKS_URL, or for GIVEN_KEY with an RSA signature. An
        // HMAC given key or a null signature yields null, so changing such a parameter produces no
        // difference.
        String publicParameter = (resolver == McpJwtConfiguration.PublicKeyResolver.JWKS_URL
            || (resolver == McpJwtConfiguration.PublicKeyResolver.GIVEN_KEY
                && c.signature() != null
                && c.signature().name().startsWith("RSA_"))) ? c.resolverParameter() : null;
        var metadata = c.protectedResourceMetadata();
        // Missing metadata and a missing server list both become an empty list.
        var servers = metadata == null ? null : metadata.authorizationServers();
        return new Jwt(
            c.signature(),
            resolver,
            publicParameter,
            c.checkRequiredScopes(),
            sortedDistinct(c.requiredScopes()),
            c.modeStrict(),
            sortedDistinct(servers)
        );
    }

    private static List<String> sortedDistinct(@Nullable List<String> values) {
        // Duplicates are removed, then values are sorted, so b, a, b becomes a, b. Null becomes
        // empty, and a null element makes the sort throw.
        return values == null ? List.of() : values.stream().distinct().sorted().toList();
    }

    /** Projects the diff-relevant view of a plan-side security model. */
    static McpPlanSecurityCanonicalForm of(McpProxyPlanSecurity security) {
        // This switch expression has no default, so a new security variant must be mapped here
        // before it compiles.
        return switch (security) {
            case McpProxyPlanSecurity.Keyless ignored -> new KeyLess();
            case McpProxyPlanSecurity.Mtls ignored -> new Mtls();
            // The header is kept only when the custom header is enabled, so a leftover header
            // value on a disabled plan produces no difference.
            case McpProxyPlanSecurity.ApiKey apiKey ->
                new ApiKey(
                    apiKey.configuration().source(),
                    apiKey.configuration().enableCustomApiKeyHeader() ? apiKey.configuration().apiKeyHeader() : null,
                    apiKey.configuration().propagateApiKey()
                );
            // For AM, the provider is the resource name, and the scopes come from the AM
            // configuration.
            case McpProxyPlanSecurity.OAuth2Am am -> new OAuth2(am.resourceName(), sortedDistinct(am.configuration().scopes()));
            // Generic and Auth0 compare only the provider name. Their scopes are not diffed,
            // because the list is always empty.
            case McpProxyPlanSecurity.OAuth2Generic generic -> new OAuth2(generic.configuration().name(), List.of());
            case McpProxyPlanSecurity.OAuth2Auth0 auth0 -> new OAuth2(auth0.configuration().name(), List.of());
            // Plain OAuth2 uses the referenced resource name as the provider and its required
            // scopes as the scopes.
            case McpProxyPlanSecurity.OAuth2 oauth2 ->
                new OAuth2(oauth2.configuration().oauthResource(), sortedDistinct(oauth2.configuration().requiredScopes()));
            case McpProxyPlanSecurity.Unsupported unsupported -> new Unsupported(unsupported.policyLabel());
            case McpProxyPlanSecurity.Jwt jwt -> jwt(jwt.configuration());
        };
    }
}
