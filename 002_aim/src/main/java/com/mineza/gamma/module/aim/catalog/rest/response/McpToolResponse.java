/*
 * Maps a core McpTool to the catalog item response for MCP tools and is the McpTool branch of
 * CatalogItemResponse.fromCore; ImportMcpToolsResponse also uses it for each imported tool. Beyond
 * the common fields it carries the tool's McpToolExtensions as the core model returns them, with
 * no redaction step like the one servers get.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpToolExtensions;
import com.mineza.gamma.module.aim.catalog.model.McpTool;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpToolResponse(
        UUID id, String entityId, String slug, UUID sourceId, String sourceKind, UUID parentId,
        String environmentId, String organizationId,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
        Map<String, String> metadata,
        McpToolDefinition definition,
        McpToolExtensions extensions
) implements CatalogItemResponse {

    /**
     * Emitted as "kind"; keep it equal to the "mcp-tool" prefix that qualify gets in fromCore so
     * kind and entityId agree.
     */
    @JsonProperty("kind")
    public String kind() {
        return "mcp-tool";
    }

    public static McpToolResponse fromCore(McpTool tool) {
        return new McpToolResponse(
                tool.id(),
                CatalogEntityId.qualify("mcp-tool", tool.slug()),
                tool.slug(), tool.sourceId(), tool.sourceKind(), tool.parentId(),
                tool.environmentId(), tool.organizationId(),
                tool.creationDate(), tool.updateDate(),
                tool.metadata(), tool.definition(), tool.extensions());
    }
}
