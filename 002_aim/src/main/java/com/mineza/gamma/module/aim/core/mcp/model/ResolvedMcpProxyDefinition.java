/*
 * Flattens either import envelope variant into one definition, so later steps need not care which
 * kind was imported.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Definition resolved from either kind of MCP proxy import envelope. Studio
 * envelopes carry no server URL or upstream auth.
 */
public record ResolvedMcpProxyDefinition(
  String name,
  String version,
  @Nullable String description,
  String contextPath,
  @Nullable String serverUrl,
  @Nullable Map<String, Object> upstreamAuth,
  @Nullable CorsConfiguration cors,
  @Nullable Boolean rejectNullByte
) {

  /**
   * The switch has no default branch, so it compiles only while Proxy and Studio cover every case
   * of the envelope type. A new envelope variant breaks compilation here until it gets its own
   * mapping.
   */
  public static ResolvedMcpProxyDefinition from(McpProxyImportEnvelope envelope) {
    return switch (envelope) {
      case McpProxyImportEnvelope.Proxy proxy -> new ResolvedMcpProxyDefinition(
        proxy.command().name(),
        proxy.command().version(),
        proxy.command().description(),
        proxy.command().contextPath(),
        proxy.command().serverUrl(),
        proxy.command().upstreamAuth(),
        proxy.command().cors(),
        proxy.command().rejectNullByte()
      );
      // The serverUrl and upstreamAuth positions are filled with null. Every other field is copied
      // from the command, as in the Proxy branch.
      case McpProxyImportEnvelope.Studio studio -> new ResolvedMcpProxyDefinition(
        studio.command().name(),
        studio.command().version(),
        studio.command().description(),
        studio.command().contextPath(),
        null,
        null,
        studio.command().cors(),
        studio.command().rejectNullByte()
      );
    };
  }
}
