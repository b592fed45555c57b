/*
 * Returns a single API key string to the caller.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

public record WorkspaceUserApiKeyResponse(String apiKey) {}
