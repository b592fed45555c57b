/*
 * Input to update an MCP tool; same shape as the create command, with only the definition required
 * and all other fields optional.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record UpdateMcpToolCommand(
  @Nullable String entityId,
  @Nullable String sourceId,
  @Nullable String parentId,
  @Nullable Map<String, String> metadata,
  @NotNull McpToolDefinition definition,
  @Nullable McpToolExtensions extensions
) {}
