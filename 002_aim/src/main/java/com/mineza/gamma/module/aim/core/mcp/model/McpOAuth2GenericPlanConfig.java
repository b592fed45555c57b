package com.mineza.gamma.module.aim.core.mcp.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Configuration of a generic OAuth2 plan: the authorization server (issuer, introspection and user-info
 * endpoints, client credentials) and the scopes.
 */
public record McpOAuth2GenericPlanConfig(
    @NotBlank String name,
    @NotBlank String issuerUrl,
    @NotBlank String introspectionEndpoint,
    @NotNull IntrospectionMethod introspectionEndpointMethod,
    @Nullable String clientId,
    @Nullable String clientSecret,
    @Nullable String userInfoEndpoint,
    List<String> scopes
) {
    /**
     * The canonical form compares the constant's name(), so renaming a constant makes existing
     * configurations differ.
     */
    public enum IntrospectionMethod {
        GET,
        POST,
    }
}
