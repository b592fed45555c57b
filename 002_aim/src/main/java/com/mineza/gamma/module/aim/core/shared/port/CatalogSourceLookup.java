package com.mineza.gamma.module.aim.core.shared.port;

import java.util.Optional;

/**
 * Core-side lookup for the source kind of a catalog entity.
 */
public interface CatalogSourceLookup {
    /**
     * @return the source kind of the source identified by {@code sourceId}, or empty when there is none.
     */
    Optional<String> findSourceKind(String environmentId, String sourceId);
}
