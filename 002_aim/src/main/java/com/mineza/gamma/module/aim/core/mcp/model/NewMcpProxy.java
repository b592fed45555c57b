package com.mineza.gamma.module.aim.core.mcp.model;

import org.jspecify.annotations.Nullable;

/**
 * Input for creating an MCP proxy.
 *
 * @param name the proxy name
 * @param description the description, or {@code null}
 * @param contextPath the context path
 * @param mode the proxy mode
 * @param targetUrl the upstream MCP server URL, or {@code null}
 */
public record NewMcpProxy(
  String name,
  @Nullable String description,
  String contextPath,
  McpProxyMode mode,
  @Nullable String targetUrl
) {}
