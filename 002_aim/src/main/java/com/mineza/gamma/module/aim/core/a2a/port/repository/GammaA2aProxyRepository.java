package com.mineza.gamma.module.aim.core.a2a.port.repository;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.model.ResolvedA2aProxyDefinition;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Core-side port over the gamma records of A2A proxies.
 */
public interface GammaA2aProxyRepository {
    /**
     * The caller supplies id, entityId and createdAt. This port receives them and does not
     * generate them.
     */
    A2aProxyGammaRecord save(
        CreateA2aProxyCommand command,
        String id,
        String entityId,
        String environmentId,
        String organizationId,
        String userId,
        Instant createdAt
    );

    Optional<A2aProxyGammaRecord> findById(String apiId, String environmentId);

    List<A2aProxyGammaRecord> findByIds(Collection<String> apiIds, String environmentId);

    void deleteById(String apiId, String environmentId);

    /**
     * upstreamAuth may be null.
     */
    void updateConnection(String a2aProxyId, String targetUrl, @Nullable Map<String, Object> upstreamAuth, String environmentId);

    boolean existsByEntityId(String entityId, String environmentId);

    /**
     * The source is looked up in the environment. The copy takes the caller's newId, newEntityId,
     * newContextPath, organizationId, primaryOwnerUserId and createdAt.
     */
    A2aProxyGammaRecord duplicate(
        String sourceA2aProxyId,
        String newId,
        String newEntityId,
        String newContextPath,
        String environmentId,
        String organizationId,
        String primaryOwnerUserId,
        Instant createdAt
    );

    /**
     * Apply re-imported fields to an existing row.
     */
    void updateFromImport(
        String id,
        String name,
        @Nullable String description,
        String contextPath,
        String targetUrl,
        @Nullable Map<String, Object> upstreamAuth,
        String environmentId
    );

    /**
     * Persist the fields of a {@link ResolvedA2aProxyDefinition} through
     * {@link #updateFromImport(String, String, String, String, String, Map, String)}.
     */
    default void updateFromImport(String id, ResolvedA2aProxyDefinition definition, String environmentId) {
        // Only description and upstreamAuth may be null here. The other definition fields must be
        // non-null under the package's null-marking.
        updateFromImport(
            id,
            definition.name(),
            definition.description(),
            definition.contextPath(),
            definition.targetUrl(),
            definition.upstreamAuth(),
            environmentId
        );
    }
}
