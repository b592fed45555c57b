/*
 * Holds OAuth2 plan settings: the required resource kind, flags for payload extraction and the
 * scope check, and a scope list that may be null.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record OAuthConfiguration(
    @NotNull OAuthResource oauthResource,
    boolean extractPayload,
    boolean checkRequiredScopes,
    @Nullable List<String> requiredScopes) {

    public enum OAuthResource {
        GENERIC,
        GRAVITEE_AM,
        KEYCLOAK,
    }
}
