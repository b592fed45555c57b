package com.mineza.gamma.module.aim.core.mcp_tool.model;

import org.jspecify.annotations.Nullable;

/**
 * Gateway composition mapping stored in {@link McpToolExtensions#gatewayMapping()} for gateway-composed tools.
 *
 * <p>Currently only the HTTP composition type is modeled.
 */
public record McpToolGatewayMapping(
  @Nullable McpToolGatewayMappingHttp http
) {}
