package com.mineza.gamma.module.aim.core.mcp.port.repository;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmProvisionSnapshot;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaFilter;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyRestoredIntent;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Persistence of proxy records. Reads and deletes are scoped by organization id, several updates
 * take an environment id, and updateProtocolVersions and updateFromRollback take neither.
 */
public interface GammaMcpProxyRepository {
  McpProxyGammaRecord save(
      CreateMcpProxyCommand command,
      String entityId,
      String gataId,
      String organizationId,
      String userId,
      Instant now,
      @Nullable McpAmProvisionSnapshot amSnapshot
  );

  /**
   * The argument order differs from save: here entityId comes after userId. Both are Strings, so
   * swapping them still compiles.
   */
  McpProxyGammaRecord saveStudio(
      CreateMcpStudioCommand command,
      @Nullable String connectorVersionId,
      String gataId,
      String organizationId,
      String userId,
      String entityId,
      Instant now,
      @Nullable McpAmProvisionSnapshot amSnapshot
  );

  Optional<McpProxyGammaRecord> findById(String gammaId, String organizationId);

  List<McpProxyGammaRecord> findByEntityId(String entityId, String organizationId);

  List<McpProxyGammaRecord> findByIds(Collection<String> gammaIds, String organizationId);

  /**
   * Ids of the MCP Proxies matching {@code filter}. {@code scope} optionally restricts the lookup to a known set of ids; pass {@code null}
   * for no restriction.
   */
  List<String> findIdsByGammaFilter(String organizationId, McpProxyGammaFilter filter, @Nullable Set<String> scope);

  void deleteById(String gammaId, String organizationId);

  void updateFromImport(
      String gammaId,
      String environmentId,
      @Nullable String name,
      String serverUrl,
      @Nullable String protocolVersion,
      @Nullable Map<String, Object> upstreamAuth,
      String userId
  );

  boolean existsByEntityId(String entityId, String organizationId);

  /**
   * The caller supplies the new gata id, entity id and name, and nothing here derives them from
   * the source record.
   */
  McpProxyGammaRecord duplicate(
      String sourceGammaId,
      String environmentId,
      String organizationId,
      String userId,
      String newGataId,
      String newEntityId,
      String newName,
      Instant now
  );

  void updateConnection(
      String gammaId,
      String environmentId,
      @Nullable Map<String, Object> upstreamAuth,
      String userId
  );

  void updateEntrypoints(String gammaId, String environmentId, String userId);

  void updateGeneral(String gammaId, String environmentId, @Nullable String name, String userId);

  void updateProtocolVersions(
      String gammaId,
      Set<McpProtocolVersion> envelope,
      @Nullable Set<McpProtocolVersion> axis,
      String userId
  );

  void updateFromRollback(
      String gammaId,
      McpProxyRestoredIntent intent,
      String userId
  );

  /** Lists the MCP Proxies that reference the catalog item {@code catalogItemId}. */
  List<ReferencingProxy> findReferencingCatalogItem(UUID catalogItemId, String organizationId);

  /** The stored backends of a Studio-kind proxy. */
  List<StoredStudioBackend> findStudioBackends(String gammaId, String organizationId);

  /** Ids of the Studio-kind proxies that use the given catalog source. */
  List<String> findStudioIdsUsingCatalogSource(UUID catalogSourceId, String organizationId);

  /**
   * Upstream auth of the Studio backends keyed by catalog source id, derived from {@link #findStudioBackends(String, String)}. Backends
   * without upstream auth are skipped.
   */
  default Map<UUID, McpUpstreamAuth> findStudioBackendUpstreamAuth(String gammaId, String organizationId) {
    // Backend order is not kept. If two backends share a catalog source id, the later backend's
    // auth replaces the earlier one.
    var authBySourceId = new HashMap<UUID, McpUpstreamAuth>();
    for (var backend : findStudioBackends(gammaId, organizationId)) {
      // A backend with null auth is left out rather than mapped to null, so a missing key means
      // that source has no upstream auth.
      if (backend.upstreamAuth() != null) {
        authBySourceId.put(backend.catalogSourceId(), backend.upstreamAuth());
      }
    }
    // The map is empty when the proxy has no backends or none of them carries auth.
    return authBySourceId;
  }

  record ReferencingProxy(String id, String name, String contextPath, Instant updatedAt) {}

  /**
   * declaredRef and upstreamAuth may be null. Only upstreamAuth is read by
   * findStudioBackendUpstreamAuth.
   */
  record StoredStudioBackend(String name, UUID catalogSourceId, @Nullable String declaredRef, @Nullable McpUpstreamAuth upstreamAuth) {}

  /** Persists the new backends of a Studio-kind proxy. */
  void updateStudioSpecification(
      String gammaId,
      String organizationId,
      List<? extends McpStudioBackend> backends,
      String userId,
      Instant now
  );
}
