/*
 * Holds the JSON shapes the JDBC store uses for a proxy's backends and its AM provision snapshot,
 * with the same fields as the nested records of the Mongo document.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp.jdbc;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** JSON shapes for MCP proxy backends plus provision snapshot. */
public final class McpProxyJdbcJson {

    private McpProxyJdbcJson () {}

    public record Backend(
            String name,
            String catalogSourceId,
            String serverUrl,
            @Nullable String protocolVersion,
            @Nullable Map<String, Object> upstreamAuth,
            @Nullable String declaredRef) {}

    public record AmProvision(
            String resourceId,
            @Nullable String domainId,
            List<String> createdScopeIds,
            @Nullable List<String> toolScopes) {}
}
