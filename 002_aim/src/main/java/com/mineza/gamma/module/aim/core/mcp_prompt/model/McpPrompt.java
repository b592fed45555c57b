package com.mineza.gamma.module.aim.core.mcp_prompt.model;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * Domain aggregate for an MCP prompt. Identifier fields are first-class;
 * everything else lives inside the typed {@link McpPromptDefinition}.
 */
@Builder(toBuilder = true)
public record McpPrompt(
    String id,
    @Nullable String slug,
    String sourceId,
    @Nullable String sourceKind,
    @Nullable String parentId,
    @Nullable String environmentId,
    @Nullable String organizationId,
    @With Instant creationDate,
    @With Instant updateDate,
    @Nullable Map<String, String> metadata,
    McpPromptDefinition definition
) {
    /**
     * Build a copy with the supplied slug/source/parent/metadata/definition overrides
     * and the given update date.
     */
    public McpPrompt applyUpdate(
        @Nullable String slug,
        String sourceId,
        @Nullable String sourceKind,
        @Nullable String parentId,
        @Nullable Map<String, String> metadata,
        McpPromptDefinition definition,
        Instant now
    ) {
        // toBuilder keeps id, environmentId, organizationId and creationDate. Every passed field
        // overwrites the stored one, even when null, so a null metadata clears it.
        return this
            .toBuilder()
            .slug(slug)
            .sourceId(sourceId)
            .sourceKind(sourceKind)
            .parentId(parentId)
            .metadata(metadata)
            .definition(definition)
            .updateDate(now)
            .build();
    }
}
