/*
 * Persistence port for sources: reads are scoped by environment, writes go through save, and
 * removal is split between a source's items and the source record.
 */
package com.mineza.gamma.module.aim.core.source.port.repository;

import com.mineza.gamma.module.aim.core.source.model.Source;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Gateway out-port for catalog sources.
 * {@link #deleteById} returns whether a source was removed.
 */
public interface SourceRepository {
    Optional<Source> findById(String environmentId, String id);

    /**
     * Pages are requested from number 1 upward, as the create use case scans them.
     */
    SourcePage findAll(String environmentId, @Nullable String sourceKind, int pageNumber, int perPage);

    Source save(Source source);

    /**
     * Deletion is by id alone, without an environment scope.
     */
    boolean deleteById(String id);

    void deleteItemsBySourceId(String sourceId);

    record SourcePage(List<Source> content, int pageNumber, int pageElements, long totalElements) {}
}
