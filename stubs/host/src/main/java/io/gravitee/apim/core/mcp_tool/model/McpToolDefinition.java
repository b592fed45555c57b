// Stand-in for the host's type: the MCP definition of a tool generated from an OpenAPI operation.
package io.gravitee.apim.core.mcp_tool.model;

import com.fasterxml.jackson.databind.JsonNode;

public record McpToolDefinition(String name, String description, JsonNode inputSchema, JsonNode outputSchema, McpToolAnnotations annotations) {}
