package com.mineza.gamma.module.aim.core.mcp_tool.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** HTTP composition mapping of a gateway-composed tool. */
public record McpToolGatewayMappingHttp(
  @Nullable String method,
  @Nullable String path,
  @Nullable String contentType,
  @Nullable List<String> pathParams, // Nullable free-form
  @Nullable List<String> queryParams, // Nullable free-form
  @Nullable List<String> headers // Nullable free-form
) {}
