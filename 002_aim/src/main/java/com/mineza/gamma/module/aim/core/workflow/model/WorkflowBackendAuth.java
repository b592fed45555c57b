/*
 * Flattens backend credentials into one record keyed by a base URL. The type string says which
 * nullable fields are filled, and each factory fills only its own fields and leaves the rest null.
 */
package com.mineza.gamma.module.aim.core.workflow.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record WorkflowBackendAuth(
    String baseUrl,
    String type,
    @Nullable String token,
    @Nullable String apiKey,
    @Nullable String apiKeyHeader,
    @Nullable String username,
    @Nullable String password,
    @Nullable String tokenUrl,
    @Nullable String clientId,
    @Nullable String clientSecret,
    @Nullable List<String> scopes,
    @Nullable String audience,
    @Nullable String subjectTokenType,
    @Nullable String requestedTokenType
) {
    public static WorkflowBackendAuth none(String baseUrl) {
        return new WorkflowBackendAuth(baseUrl, "none", null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * The token is carried as-is; the type "bearer" decides how it is used.
     */
    public static WorkflowBackendAuth bearer(String baseUrl, String token) {
        return new WorkflowBackendAuth(baseUrl, "bearer", token, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Arguments come as header then value but are stored as apiKey then apiKeyHeader, so they must
     * not be swapped.
     */
    public static WorkflowBackendAuth apiKey(String baseUrl, String headerName, String value) {
        return new WorkflowBackendAuth(baseUrl, "api-key", null, value, headerName, null, null, null, null, null, null, null, null, null);
    }

    public static WorkflowBackendAuth basic(String baseUrl, String username, String password) {
        return new WorkflowBackendAuth(baseUrl, "basic", null, null, null, username, password, null, null, null, null, null, null, null);
    }

    /**
     * Scopes and audience may be null; no factory sets subjectTokenType or requestedTokenType,
     * which only the canonical constructor can fill.
     */
    public static WorkflowBackendAuth clientCredentials(
        String baseUrl,
        String tokenUrl,
        String clientId,
        String clientSecret,
        @Nullable List<String> scopes,
        @Nullable String audience
    ) {
        return new WorkflowBackendAuth(
            baseUrl,
            "client-credentials",
            null,
            null,
            null,
            null,
            null,
            tokenUrl,
            clientId,
            clientSecret,
            scopes,
            audience,
            null,
            null
        );
    }

}
