package com.mineza.gamma.module.aim.catalog.repository;

import com.mineza.gamma.module.aim.catalog.model.CatalogSource;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Repository contract for {@link CatalogSource} rows. Sources are environment-scoped via
 * {@code environmentId}.
 */
public interface CatalogSourceRepository {

    /**
     * Find a source by id. When {@code environmentId} is non-null, the lookup also enforces
     * that the source belongs to that environment.
     */
    Optional<CatalogSource> findById(String environmentId, UUID id);

    /**
     * Return all sources visible in the given environment, with optional sourceKind filter
     * and pagination.
     *
     * @param environmentId   environment scope
     * @param sourceKindFilter optional sourceKind prefix filter (null = all)
     * @param pageNumber      1-based
     * @param pageSize
     */
    Page<CatalogSource> findAll(String environmentId, String sourceKindFilter,
                                int pageNumber, int pageSize);

    /**
     * Lookup by sourceKind, scoped to an environment.
     * <p>
     * Returns {@link Optional#empty()} when no row matches {@code (environmentId, sourceKind)};
     * the default implementation always returns empty.
     *
     * @param environmentId environment scope
     * @param sourceKind    source identifier
     */
    default Optional<CatalogSource> findBySourceKind(String environmentId, String sourceKind) {
        // Implementations that do not override this report every sourceKind as absent, so callers
        // cannot tell "no such source" from "lookup not supported". The in-memory source
        // repository overrides it with an exact match on sourceKind; a repository that relies on
        // this default should override it before callers depend on finding sources by kind.
        return Optional.empty();
    }

    /**
     * Look up an APIM API source backed by a specific APIM API.
     * <p>
     * Returns {@link Optional#empty()} when no source matches {@code (environmentId, apiId)}.
     *
     * @param environmentId environment scope
     * @param apiId         APIM API id
     */
    Optional<CatalogSource> findApimApiByApiId(String environmentId, String apiId);

    /**
     * Distinct environmentIds for which at least one {@link CatalogSource} is registered whose
     * {@link CatalogSource#sourceKind()} starts with the given prefix.
     */
    List<String> environmentIdsBySourceKindPrefix(String sourceKindPrefix);

    /**
     * Persist (insert or overwrite) a source.
     */
    CatalogSource save(CatalogSource source);

    /**
     * Delete a source by id.
     */
    boolean deleteById(UUID id);
}
