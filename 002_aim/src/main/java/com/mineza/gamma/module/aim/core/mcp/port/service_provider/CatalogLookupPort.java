package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerProtocolVersions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Resolves catalog items declared on an MCP Proxy. */
public interface CatalogLookupPort {
  Optional<CatalogTool> findToolById(String environmentId, UUID id);

  /**
   * Lookup by slug yields at most one tool within an environment.
   */
  Optional<CatalogTool> findToolBySlug(String environmentId, String slug);

  /** Returns the API tools whose mapping targets the API named {@code apiName}. */
  List<CatalogTool> findApiToolsByApiName(String environmentId, String apiName);

  /** Returns the tools that are children of {@code serverId}. */
  List<CatalogTool> findToolsByServerId(String environmentId, UUID serverId);

  Optional<CatalogPrompt> findPromptById(String environmentId, UUID id);

  Optional<CatalogResource> findResourceById(String environmentId, UUID id);

  Optional<CatalogServer> findServerById(String environmentId, UUID id);

  /**
   * entityId, parentId, inputSchema, apiMapping and workflowToolId may each be null. name and
   * description are required.
   */
  record CatalogTool(
      UUID id,
      @Nullable String entityId,
      @Nullable UUID parentId,
      String name,
      String description,
      @Nullable Map<String, Object> inputSchema,
      @Nullable ApiToolMapping apiMapping,
      @Nullable UUID workflowToolId
  ) {}

  /** Mapping of a tool onto an operation of an API. */
  record ApiToolMapping(
      UUID sourceId,
      String apiId,
      String apiName,
      String method,
      String path,
      @Nullable String contentType,
      List<String> pathParams,
      List<String> queryParams,
      List<String> headers,
      @Nullable Map<String, Object> outputSchema
  ) {}

  record CatalogPrompt(UUID id, UUID parentId, String name, String description) {}

  record CatalogResource(UUID id, UUID parentId, String name, String description) {}

  /** A remote MCP server of the catalog. */
  record CatalogServer(
      UUID id,
      String name,
      String serverUrl,
      String transport,
      @Nullable String protocolVersion,
      Set<McpProtocolVersion> protocolVersions,
      @Nullable Map<String, Object> sharedConfiguration
  ) {
    public CatalogServer(
        UUID id,
        String name,
        String serverUrl,
        String transport,
        @Nullable String protocolVersion,
        Set<McpProtocolVersion> protocolVersions
    ) {
      // Without a shared configuration the field is null, not an empty map.
      this(id, name, serverUrl, transport, protocolVersion, protocolVersions, null);
    }

    /** Derives the protocol versions from the single {@code protocolVersion}. */
    public CatalogServer(
        UUID id,
        String name,
        String serverUrl,
        String transport,
        @Nullable String protocolVersion
    ) {
      // This goes through the six-argument constructor, so sharedConfiguration also ends up null
      // here.
      this(
          id,
          name,
          serverUrl,
          transport,
          protocolVersion,
          McpServerProtocolVersions.effective(null, protocolVersion)
      );
    }
  }
}
