package com.mineza.gamma.module.aim.core.mcp.model;

import org.jspecify.annotations.Nullable;

/**
 * Gamma-side mode filter for MCP proxy listings.
 *
 * @param mode the mode to keep — {@code null} = no mode filter (both modes)
 */
public record McpProxyGammaFilter(@Nullable McpProxyMode mode) {}
