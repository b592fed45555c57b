package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * APIM MCP Proxy endpoint inside a group; {@code configuration} is kept as an opaque map.
 */
public record McpProxyEndpoint(
        String name,
        String type,
        int weight,
        boolean secondary,
        @Nullable Map<String, Object> configuration) {}
