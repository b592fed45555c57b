/*
 * Optional filters and sort for listing MCP proxies; a null field means that criterion is not
 * applied.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import org.jspecify.annotations.Nullable;

/**
 * Application-layer criteria for the MCP Proxy list endpoint.
 */
public record McpProxyListCriteria(
        @Nullable String query,
        @Nullable McpStatus status,
        @Nullable McpProxyMode mode,
        @Nullable McpProxyListSort sort) {

    public static McpProxyListCriteria empty() {
        return new McpProxyListCriteria(null, null, null, null);
    }

    /**
     * A null sort falls back to ascending by name.
     */
    public McpProxyListSort resolvedSort() {
        return sort != null ? sort : McpProxyListSort.defaultSort();
    }

    /** Whether a mode filter was requested. */
    public boolean hasGammaFilter() {
        return mode != null;
    }

    public boolean hasTextQuery() {
        // A blank or whitespace-only query counts as no text query.
        return query != null && !query.isBlank();
    }
}
