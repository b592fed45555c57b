package com.mineza.gamma.module.aim.core.shared.port;

import java.util.Optional;

/**
 * Core-side lookup for the parent of a catalog entity.
 */
public interface CatalogParentLookup {
    /**
     * @return the slug of the parent identified by {@code id}, or {@link Optional#empty()} when there is
     *     none.
     */
    Optional<String> findSlugById(String environmentId, String id);
}
