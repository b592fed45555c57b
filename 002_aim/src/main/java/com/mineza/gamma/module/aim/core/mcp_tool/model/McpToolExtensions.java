package com.mineza.gamma.module.aim.core.mcp_tool.model;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

/** Optional extension carrier. */
public record McpToolExtensions(
  @Nullable BigDecimal referenceCost, // optional reference cost
  @Nullable McpToolGatewayMapping gatewayMapping
) {}
