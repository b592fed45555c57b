package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Domain intent of a restored MCP proxy: context path, entrypoint versions and
 * optional upstream connection, without ids or other deployment artifacts.
 */
public record McpProxyRestoredIntent(
  String contextPath,
  Set<McpProtocolVersion> entrypointVersions,
  @Nullable Connection connection
) {

  public McpProxyRestoredIntent {
    // Set.copyOf makes the set immutable and rejects a null set or null elements.
    entrypointVersions = Set.copyOf(entrypointVersions);
  }

  public record Connection(
    String serverUrl,
    @Nullable Map<String, Object> upstreamAuth,
    Set<McpProtocolVersion> endpointVersions
  ) {

    public Connection {
      // A null map stays null rather than becoming empty. Otherwise the copy keeps insertion order
      // and is read-only.
      upstreamAuth = upstreamAuth == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(upstreamAuth));
      endpointVersions = Set.copyOf(endpointVersions);
    }
  }
}
