package com.mineza.gamma.module.aim.core.mcp.model.export;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Declarative export of an MCP Proxy, either a single-server proxy or a Studio composition.
 *
 * @param entityId           stable identity of the proxy entity
 * @param mode               {@link McpProxyMode#PROXY} for a single-server proxy, {@link McpProxyMode#STUDIO} for a composed proxy
 * @param protocolVersion    MCP protocol version
 * @param serverUrl          remote MCP endpoint URL — populated only for {@link McpProxyMode#PROXY}
 * @param upstreamAuth       outbound upstream auth — populated only for {@link McpProxyMode#PROXY}
 * @param specification      selection of tools / prompts / resources — populated only for {@link McpProxyMode#STUDIO}
 * @param sourceUpstreamAuth per-source upstream auth — populated only for {@link McpProxyMode#STUDIO}
 */
public record McpProxyExport(
    @Nullable String entityId,
    McpProxyMode mode,
    @Nullable String protocolVersion,
    @Nullable String serverUrl,
    @Nullable Map<String, Object> upstreamAuth,
    @Nullable Specification specification,
    @Nullable List<SourceUpstreamAuth> sourceUpstreamAuth
) {
  /** Identity of the source an item comes from. */
  public record SourceRef(String sourceKind, String name) {
    /**
     * The sourceKind value for a source that is an MCP server. Compare against this constant
     * instead of repeating the literal.
     */
    public static final String MCP_SERVER_ITEM_KIND = "mcp-server";
  }

  /** Reference to a selected tool, prompt or resource of a source. */
  public record ItemRef(String kind, String slug, @Nullable String alias, SourceRef source) {}

  /** Selection of tools / prompts / resources. */
  public record Specification(
      List<ItemRef> tools,
      List<ItemRef> prompts,
      List<ItemRef> resources
  ) {}

  /** Upstream auth of the source identified by {@link SourceRef}. */
  public record SourceUpstreamAuth(SourceRef source, Map<String, Object> upstreamAuth) {}

  /** Single-server proxy variant — the Studio fields are {@code null}. */
  public static McpProxyExport proxy(
      @Nullable String entityId,
      @Nullable String protocolVersion,
      @Nullable String serverUrl,
      @Nullable Map<String, Object> upstreamAuth
  ) {
    // This factory always passes null for the two Studio-only fields, so a PROXY export built here
    // has no specification and no per-source auth.
    return new McpProxyExport(entityId, McpProxyMode.PROXY, protocolVersion, serverUrl, upstreamAuth, null, null);
  }

  /** Studio variant — server URL and upstream auth are {@code null}; upstream auth is carried per source. */
  public static McpProxyExport studio(
      @Nullable String entityId,
      @Nullable String protocolVersion,
      Specification specification,
      List<SourceUpstreamAuth> sourceUpstreamAuth
  ) {
    // This mirrors proxy(): serverUrl and upstreamAuth stay null, so a Studio export carries its
    // auth only in sourceUpstreamAuth, with one entry per source.
    return new McpProxyExport(entityId, McpProxyMode.STUDIO, protocolVersion, null, null, specification, sourceUpstreamAuth);
  }
}
