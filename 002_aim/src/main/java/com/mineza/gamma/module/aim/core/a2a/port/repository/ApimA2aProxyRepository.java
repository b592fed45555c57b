package com.mineza.gamma.module.aim.core.a2a.port.repository;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.ResolvedA2aProxyDefinition;

import io.gravitee.common.data.domain.Page;
import io.gravitee.definition.model.v4.resource.Resource;

import java.util.Optional;
import java.util.Set;

/**
 * Read-side port over APIM's storage of A2A proxies.
 */
public interface ApimA2aProxyRepository {
    /**
     * Results are limited to criteria.environmentId and, when criteria.ids is non-null, to those
     * IDs.
     */
    Page<A2aProxy> search(A2aProxyCriteria criteria, int page, int size);

    Optional<A2aProxyDetail> findById(String a2aProxyId, String environmentId);

    /**
     * Returns the resolved definition of an A2A proxy.
     *
     * @return the resolved definition (name, description, contextPath, targetUrl, upstreamAuth),
     *     or empty when none is found
     */
    Optional<ResolvedA2aProxyDefinition> findDefinition(String a2aProxyId, String environmentId);

    /**
     * Lists the names of the resources declared on an A2A proxy.
     *
     * @return {@link Optional#empty()} when the A2A proxy is not found
     */
    Optional<Set<String>> findDeclaredResourceNames(String a2aProxyId, String environmentId);

    /**
     * Defined through findById, so an implementation only needs that lookup. It loads the full
     * detail just to test whether it is present.
     */
    default boolean existsById(String a2aProxyId, String environmentId) {
        return findById(a2aProxyId, environmentId).isPresent();
    }

    /**
     * Whether {@code resource} can be referenced: an enabled resource with a non-blank name.
     */
    static boolean isReferenceableResource(Resource resource) {
        // Returns false instead of throwing on a null resource or a null name. A disabled resource
        // is never referenceable, even when it has a name.
        return resource != null && resource.isEnabled() && resource.getName() != null && !resource.getName().isBlank();
    }
}
