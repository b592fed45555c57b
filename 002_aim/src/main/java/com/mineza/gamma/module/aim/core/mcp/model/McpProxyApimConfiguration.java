package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * APIM-backed configuration values for MCP Proxy persistent state.
 *
 * @param contextPath         API entrypoint context path
 * @param serverUrl           upstream MCP server url
 * @param upstreamAuth        upstream authentication payload; {@code null} when absent
 * @param entrypointVersions  the entrypoint's active protocol versions
 * @param endpointVersions    the endpoint's active protocol versions
 */
public record McpProxyApimConfiguration(
        @Nullable String contextPath,
        @Nullable String serverUrl,
        @Nullable Map<String, Object> upstreamAuth,
        Set<McpProtocolVersion> entrypointVersions,
        Set<McpProtocolVersion> endpointVersions) {

    /**
     * Copies the inputs so later changes to the caller's map or sets are not seen. LinkedHashMap
     * keeps the auth payload's key order, and null auth stays null. Set.copyOf throws on a null
     * set, so both version sets are required.
     */
    public McpProxyApimConfiguration {
        upstreamAuth = upstreamAuth == null
                ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(upstreamAuth));
        entrypointVersions = Set.copyOf(entrypointVersions);
        endpointVersions = Set.copyOf(endpointVersions);
    }
}
