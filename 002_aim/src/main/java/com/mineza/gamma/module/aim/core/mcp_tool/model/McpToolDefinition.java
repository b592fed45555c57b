/*
 * Holds a tool's MCP-style definition with every field nullable; creation checks it through the
 * validation service.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.model;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record McpToolDefinition(
  @Nullable String name,
  @Nullable String description,
  @Nullable Map<String, Object> inputSchema,
  @Nullable Map<String, Object> outputSchema,
  @Nullable McpToolAnnotations annotations
) {}
