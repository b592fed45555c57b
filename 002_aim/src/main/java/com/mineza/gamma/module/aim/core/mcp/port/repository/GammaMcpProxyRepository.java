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
 * Persistence of proxy records, scoped by environment id.
 */
public interface GammaMcpProxyRepository {
  McpProxyGammaRecord save(
      CreateMcpProxyCommand command,
      String apiId,
      String environmentId,
      String organizationId,
      String userId,
      Instant now,
      @Nullable McpAmProvisionSnapshot amSnapshot
  );

  McpProxyGammaRecord saveStudio(
      CreateMcpStudioCommand command,
      @Nullable String enrichedSpecJson,
      String apiId,
      String environmentId,
      String organizationId,
      String userId,
      Instant now,
      @Nullable McpAmProvisionSnapshot amSnapshot
  );

  Optional<McpProxyGammaRecord> findById(String gammaId, String environmentId);

  List<McpProxyGammaRecord> findByEntityId(String entityId, String environmentId);

  List<McpProxyGammaRecord> findByIds(Collection<String> gammaIds, String environmentId);

  /**
   * Ids of the MCP Proxies matching {@code filter}. {@code accessibleIds} optionally restricts the lookup to a known set of ids; pass {@code null}
   * for no restriction.
   */
  List<String> findIdsByGammaFilter(String environmentId, McpProxyGammaFilter filter, @Nullable Set<String> accessibleIds);

  void deleteById(String gammaId, String environmentId);

  void updateFromImport(
      String gammaId,
      String name,
      @Nullable String description,
      String contextPath,
      @Nullable String serverUrl,
      @Nullable Map<String, Object> upstreamAuth,
      String environmentId
  );

  boolean existsByEntityId(String entityId, String environmentId);

  /**
   * The caller supplies the new id, entity id and context path, and nothing here derives them from
   * the source record.
   */
  McpProxyGammaRecord duplicate(
      String sourceGammaId,
      String newGammaId,
      String newEntityId,
      String newContextPath,
      String environmentId,
      String organizationId,
      String primaryOwnerUserId,
      Instant now
  );

  void updateConnection(
      String gammaId,
      String serverUrl,
      @Nullable Map<String, Object> upstreamAuth,
      String environmentId
  );

  void updateEntrypoints(String gammaId, String contextPath, String environmentId);

  void updateGeneral(String gammaId, String name, @Nullable String description, String environmentId);

  void updateProtocolVersions(
      String gammaId,
      Set<McpProtocolVersion> entrypointVersions,
      @Nullable Set<McpProtocolVersion> endpointVersions,
      String environmentId
  );

  void updateFromRollback(
      String gammaId,
      McpProxyRestoredIntent restored,
      String environmentId
  );

  /** Lists the MCP Proxies that reference the catalog item {@code catalogItemId}. */
  List<ReferencingProxy> findReferencingCatalogItem(UUID catalogItemId, String environmentId);

  /** The stored backends of a Studio-kind proxy. */
  List<StoredStudioBackend> findStudioBackends(String gammaId, String environmentId);

  /** Ids of the Studio-kind proxies that use the given catalog source. */
  List<String> findStudioIdsUsingCatalogSource(UUID catalogSourceId, String environmentId);

  /**
   * Upstream auth of the Studio backends keyed by catalog source id, derived from {@link #findStudioBackends(String, String)}. Backends
   * without upstream auth are skipped.
   */
  default Map<UUID, McpUpstreamAuth> findStudioBackendUpstreamAuth(String gammaId, String environmentId) {
    // Backend order is not kept. If two backends share a catalog source id, the later backend's
    // auth replaces the earlier one.
    var authBySourceId = new HashMap<UUID, McpUpstreamAuth>();
    for (var backend : findStudioBackends(gammaId, environmentId)) {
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
      String enrichedSpecJson,
      List<? extends McpStudioBackend> backends,
      String environmentId,
      Instant now
  );
}
