package com.mineza.gamma.module.aim.core.mcp.port.repository;

import com.mineza.gamma.module.aim.core.mcp.model.McpDeployedStudioItems;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyApimConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;

import io.gravitee.common.data.domain.Page;
import io.gravitee.definition.model.v4.resource.Resource;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Read side for proxies stored as APIM APIs. Every lookup is scoped by both API id and environment
 * id.
 */
public interface ApimMcpProxyRepository {
  Page<McpProxy> search(McpProxyCriteria criteria, int page, int size);

  Optional<McpProxyDetail> findById(String apiId, String environmentId);

  Optional<McpProxyApimConfiguration> findConfiguration(String apiId, String environmentId);

  /** Upstream auth of the given backends of the proxy, keyed by backend name. */
  Map<String, McpUpstreamAuth> findBackendUpstreamAuth(String apiId, String environmentId, Set<String> backendNames);

  /** The deployed Studio items of the proxy. */
  McpDeployedStudioItems findDeployedStudioItems(String apiId, String environmentId);

  /** The names of the resources declared on the API. */
  Optional<Set<String>> findDeclaredResourceNames(String apiId, String environmentId);

  /** Whether {@code resource} may be referenced: non-null, enabled and with a non-blank name. */
  static boolean isReferenceableResource(Resource resource) {
    // The null check runs first, so the enabled and name checks never see a null resource. A
    // disabled resource, or a name that is empty or only whitespace, is not referenceable.
    return resource != null && resource.isEnabled() && resource.getName() != null && !resource.getName().isBlank();
  }

  default boolean existsById(String apiId, String environmentId) {
    // This loads the full detail only to test whether it is present. An implementation may
    // override it with a cheaper query.
    return findById(apiId, environmentId).isPresent();
  }
}
