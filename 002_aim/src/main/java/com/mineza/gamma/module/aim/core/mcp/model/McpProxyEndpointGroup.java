/*
 * An APIM endpoint group: its type, optional load balancer, member endpoints and a configuration
 * shared across them.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * APIM MCP Proxy endpoint group.
 */
public record McpProxyEndpointGroup(
        String name,
        String type,
        @Nullable LoadBalancer loadBalancer,
        List<McpProxyEndpoint> endpoints,
        @Nullable Map<String, Object> sharedConfiguration) {

    /**
     * Only the load-balancer type name is kept.
     */
    public record LoadBalancer(String type) {}
}
