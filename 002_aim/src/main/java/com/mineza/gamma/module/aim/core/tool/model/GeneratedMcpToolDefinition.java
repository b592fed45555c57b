package com.mineza.gamma.module.aim.core.tool.model;

import com.fasterxml.jackson.databind.JsonNode;

import org.jspecify.annotations.Nullable;

/**
 * A tool definition aligned with the MCP protocol — what an MCP client sees in tool discovery.
 */
public record GeneratedMcpToolDefinition(String name,
                                         @Nullable String description,
                                         JsonNode inputSchema,
                                         @Nullable JsonNode outputSchema,
                                         @Nullable McpToolAnnotations annotations) {
}
