package com.mineza.gamma.module.aim.core.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Configuration of an {@code OAUTH2} MCP-proxy plan: the OAuth resource it authenticates against, an optional
 * cache resource, payload extraction, required scopes, strict mode, and auth-header propagation.
 */
public record McpOAuthConfiguration(
    @NotBlank(message = "OAUTH2 plan requires an 'oauthResource' naming a resource declared on this MCP proxy.") @Nullable String oauthResource,
    @Nullable String oauthCacheResource,
    boolean extractPayload,
    boolean checkRequiredScopes,
    @Nullable List<@NotBlank(message = "OAUTH2 plan 'requiredScopes' must not contain blank entries.") String> requiredScopes,
    @Nullable Boolean modeStrict,
    @Nullable Boolean propagateAuthHeader
) {
    /** Convenience for a configuration without a cache resource. */
    public McpOAuthConfiguration(
        @Nullable String oauthResource,
        boolean extractPayload,
        boolean checkRequiredScopes,
        @Nullable List<String> requiredScopes,
        @Nullable Boolean modeStrict,
        @Nullable Boolean propagateAuthHeader
    ) {
        // No cache resource is set. The oauthResource is not checked here; null or blank fails
        // only at validation, since @NotBlank rejects null.
        this(oauthResource, null, extractPayload, checkRequiredScopes, requiredScopes, modeStrict, propagateAuthHeader);
    }

    /** Cross-field rule: {@code checkRequiredScopes=true} ⇒ a non-empty {@code requiredScopes}. */
    @JsonIgnore
    @AssertTrue(message = "OAUTH2 plan with checkRequiredScopes=true requires a non-empty 'requiredScopes'.")
    public boolean isRequiredScopesPresentWhenChecked() {
        // This is the same rule as for JWT plans. An empty requiredScopes list fails just as null
        // does when checkRequiredScopes is true.
        return !checkRequiredScopes || (requiredScopes != null && !requiredScopes.isEmpty());
    }
}
