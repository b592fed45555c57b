package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One endpoint of an MCP proxy.
 *
 * @param configuration the endpoint configuration; null when there is none
 */
public record McpProxyEndpointResponse(
    String name, String type, int weight, boolean secondary, @Nullable Map<String, Object> configuration) {}
