package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.gamma.module.aim.core.shared.oauth.OAuth2EndpointPaths;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * The diff-relevant view of a registered {@link McpIdentityProvider}: the provider {@linkplain #name name} and
 * {@linkplain #kind kind}, plus the identity-determining configuration fields ({@link #issuerOrDomain},
 * {@link #introspectionPath}, the introspection method/client-id, the user-info path, the Auth0
 * {@link #audience}). Credentials (the generic client secret) and the other configuration keys are excluded.
 */
public record McpIdentityProviderCanonicalForm(
    String name,
    Kind kind,
    @Nullable String issuerOrDomain,
    @Nullable String introspectionPath,
    @Nullable String introspectionMethod,
    @Nullable String clientId,
    @Nullable String userInfoPath,
    @Nullable String audience
) {
    /** The supported provider kinds. */
    public enum Kind {
        GRAVITEE_AM,
        OAUTH2_GENERIC,
        OAUTH2_AUTH0;
    }

    /** The diff-relevant view of a desired provider. */
    public static McpIdentityProviderCanonicalForm of(McpIdentityProvider provider) {
        // The AM form carries only its name. Every configuration field stays null, so AM providers
        // differ only by resource name.
        return switch (provider) {
            case McpIdentityProvider.GraviteeAm am ->
                new McpIdentityProviderCanonicalForm(am.name(), Kind.GRAVITEE_AM, null, null, null, null, null, null);
            case McpIdentityProvider.Generic generic -> ofGeneric(generic.configuration());
            // Auth0 stores its domain in issuerOrDomain and keeps the audience. The path, method
            // and client-id fields stay null.
            case McpIdentityProvider.Auth0 auth0 ->
                new McpIdentityProviderCanonicalForm(
                    auth0.configuration().name(),
                    Kind.OAUTH2_AUTH0,
                    auth0.configuration().domain(),
                    null,
                    null,
                    null,
                    null,
                    auth0.configuration().audience()
                );
        };
    }

    /**
     * The client secret is never copied, so changing only the secret produces no difference.
     */
    private static McpIdentityProviderCanonicalForm ofGeneric(McpOAuth2GenericPlanConfig config) {
        // Normalize the issuer to its authorization-server URL and reduce the endpoints to paths against it.
        String issuer = config.issuerUrl() == null || config.issuerUrl().isBlank()
            ? null
            : OAuth2EndpointPaths.authorizationServerUrl(config.issuerUrl());
        // The server is null when the issuer is null or blank. The endpoints are then kept as
        // trimmed strings rather than reduced to paths.
        var server = issuer == null ? null : OAuth2EndpointPaths.parseAuthorizationServer(issuer);
        return new McpIdentityProviderCanonicalForm(
            config.name(),
            Kind.OAUTH2_GENERIC,
            issuer,
            path(config.introspectionEndpoint(), server, issuer, "introspectionEndpoint"),
            config.introspectionEndpointMethod() == null ? null : config.introspectionEndpointMethod().name(),
            config.clientId(),
            path(config.userInfoEndpoint(), server, issuer, "userInfoEndpoint"),
            null
        );
    }

    private static @Nullable String path(
        @Nullable String endpoint,
        @Nullable URI server,
        @Nullable String issuer,
        String field
    ) {
        // A blank endpoint becomes null, so blank and absent compare equal.
        if (endpoint == null || endpoint.isBlank()) {
            return null;
        }
        if (server == null) {
            return endpoint.trim();
        }
        return OAuth2EndpointPaths.toEndpointPath(endpoint, server, issuer, field);
    }
}
