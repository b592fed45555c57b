package com.mineza.gamma.module.aim.rest.resource.dto.tool;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import org.jspecify.annotations.Nullable;

/**
 * The MCP tool definition: name, description, schemas, annotations.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GeneratedMcpToolDefinitionResponse(String name, @Nullable String description, JsonNode inputSchema,
		@Nullable JsonNode outputSchema, @Nullable McpToolAnnotationsResponse annotations) {
}
