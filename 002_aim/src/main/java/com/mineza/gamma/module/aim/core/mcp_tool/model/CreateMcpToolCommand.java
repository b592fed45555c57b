package com.mineza.gamma.module.aim.core.mcp_tool.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Input to create an MCP tool. */
public record CreateMcpToolCommand(
  @Nullable String entityId,
  @Nullable String sourceId,
  @Nullable String parentId,
  @Nullable Map<String, String> metadata,
  @NotNull McpToolDefinition definition,
  @Nullable McpToolExtensions extensions // gatewayMapping lives here
) {}
