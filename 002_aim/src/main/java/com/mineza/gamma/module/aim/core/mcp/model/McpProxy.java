/*
 * Slim summary of an MCP proxy; summaries built from APIM carry only id, name and status.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import org.jspecify.annotations.Nullable;

/**
 * APIM MCP Proxy API summary.
 */
public record McpProxy(String id, @Nullable String entityId, @Nullable String contextPath, String name, McpStatus status,
        @Nullable String serverUrl, McpProxyMode mode) {

    /**
     * Entity id, context path and server URL stay null, and the mode is always PROXY.
     */
    public static McpProxy fromApim(String id, String name, McpStatus status) {
        return new McpProxy(id, null, null, name, status, null, McpProxyMode.PROXY);
    }
}
