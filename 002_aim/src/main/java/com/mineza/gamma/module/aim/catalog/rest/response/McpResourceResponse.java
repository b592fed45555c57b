/*
 * Maps a core McpResource to the catalog item response for MCP resources and is the McpResource
 * branch of CatalogItemResponse.fromCore. Common fields are copied across, entityId is qualified
 * from "mcp-resource" and the slug, and null components are omitted from the JSON.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.catalog.def.McpResourceDefinition;
import com.mineza.gamma.module.aim.catalog.model.McpResource;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpResourceResponse(
        UUID id, String entityId, String slug, UUID sourceId, String sourceKind, UUID parentId,
        String environmentId, String organizationId,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
        Map<String, String> metadata,
        McpResourceDefinition definition
) implements CatalogItemResponse {

    /**
     * Written as the "kind" property; it must match the "mcp-resource" prefix passed to qualify
     * below so that kind and entityId agree.
     */
    @JsonProperty("kind")
    public String kind() {
        return "mcp-resource";
    }

    public static McpResourceResponse fromCore(McpResource resource) {
        return new McpResourceResponse(
                resource.id(),
                CatalogEntityId.qualify("mcp-resource", resource.slug()),
                resource.slug(), resource.sourceId(), resource.sourceKind(), resource.parentId(),
                resource.environmentId(), resource.organizationId(),
                resource.creationDate(), resource.updateDate(),
                resource.metadata(), resource.definition());
    }
}
