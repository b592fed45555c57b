/*
 * Persistence contract for SCIM connections, scoped by environment. markSynced and recordDiscovery
 * take the updatedAt the caller loaded and return whether the write applied; discovery refresh
 * keeps its loaded copy when false.
 */
package com.mineza.gamma.authorization.core.scim.repository;

import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderDiscovery;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Stores SCIM connections; a slug clash on save throws ScimSlugAlreadyUsedException. */
public interface ScimConnectionRepository {
    ScimConnection save(ScimConnection connection);

    boolean markSynced(
        String environmentId,
        String connectionId,
        Instant expectedUpdatedAt,
        @Nullable Instant syncedUpTo,
        boolean lastModifiedFrozen,
        @Nullable Instant lastFullSyncAt
    );

    void clearSyncedUpTo(String environmentId, String connectionId);

    Optional<ScimConnection> findById(String environmentId, String id);

    List<ScimConnection> findAll(String environmentId);

    /**
     * Takes no environment id, so it spans every environment.
     */
    List<ScimConnection> findScheduled();

    boolean deleteById(String environmentId, String id);

    boolean recordDiscovery(String environmentId, String connectionId, Instant expectedUpdatedAt, ScimProviderDiscovery discovery);
}
