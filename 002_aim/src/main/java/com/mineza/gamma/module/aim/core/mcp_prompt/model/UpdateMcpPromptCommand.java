/*
 * Inbound shape for updating a prompt. The update use case keeps the stored parent when parentId
 * is null and rejects a blank sourceId.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record UpdateMcpPromptCommand(
    @Nullable String entityId,
    @Nullable String sourceId,
    @Nullable String parentId,
    @Nullable Map<String, String> metadata,
    @NotNull McpPromptDefinition definition
) {
    public @NotNull McpPromptDefinition definition() {
        return definition;
    }
}
