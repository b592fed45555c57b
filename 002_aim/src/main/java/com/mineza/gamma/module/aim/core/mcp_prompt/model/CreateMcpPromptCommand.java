package com.mineza.gamma.module.aim.core.mcp_prompt.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Inbound command shape. When no {@code entityId} is given, {@code definition.name}
 * is used as the slug source. If callers want a custom slug, they
 * pass {@code entityId} directly.
 */
public record CreateMcpPromptCommand(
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
