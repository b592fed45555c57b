/*
 * Maps a core McpPrompt to the catalog item response for MCP prompts and is the McpPrompt branch
 * of CatalogItemResponse.fromCore. Its fields match the other item responses, with entityId
 * derived from the kind literal and the slug, and the definition passed through as an
 * McpPromptDefinition.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.catalog.def.McpPromptDefinition;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpPromptResponse(
        UUID id, String entityId, String slug, UUID sourceId, String sourceKind, UUID parentId,
        String environmentId, String organizationId,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
        Map<String, String> metadata,
        McpPromptDefinition definition
) implements CatalogItemResponse {

    /**
     * Serialized as "kind"; the same literal prefixes entityId in fromCore, so changing one
     * without the other splits them.
     */
    @JsonProperty("kind")
    public String kind() {
        return "mcp-prompt";
    }

    public static McpPromptResponse fromCore(McpPrompt prompt) {
        return new McpPromptResponse(
                prompt.id(),
                CatalogEntityId.qualify("mcp-prompt", prompt.slug()),
                prompt.slug(), prompt.sourceId(), prompt.sourceKind(), prompt.parentId(),
                prompt.environmentId(), prompt.organizationId(),
                prompt.creationDate(), prompt.updateDate(),
                prompt.metadata(), prompt.definition());
    }
}
