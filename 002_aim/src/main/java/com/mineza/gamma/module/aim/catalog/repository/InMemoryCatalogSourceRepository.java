/*
 * Holds catalog sources in a concurrent map keyed by id and answers each lookup by scanning its
 * values. Unlike the item store, a null environmentId means no environment filter in every
 * environment-scoped read. findAll sorts newest-first and slices pages with the same arithmetic as
 * the item store, while the single-result lookups apply no order and return the first match.
 */
package com.mineza.gamma.module.aim.catalog.repository;

import com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Fully in-memory {@link CatalogSourceRepository} backed by a {@link ConcurrentHashMap}.
 *
 * <p>Has no dependency on persistence infrastructure; it can be instantiated directly.
 */
public class InMemoryCatalogSourceRepository implements CatalogSourceRepository {

    private final ConcurrentHashMap<UUID, CatalogSource> store = new ConcurrentHashMap<>();

    // ── Read ──────────────────────────────────────────────────────────────────────

    @Override
    public Optional<CatalogSource> findById(String environmentId, UUID id) {
        return Optional.ofNullable(store.get(id))
                .filter(s -> environmentId == null || environmentId.equals(s.environmentId()));
    }

    @Override
    public Page<CatalogSource> findAll(String environmentId,
                                       String sourceKindFilter,
                                       int pageNumber, int pageSize) {
        // A null or blank filter keeps every kind; otherwise matchesKind prefix-matches, so "mcp"
        // without a star also matches "mcp-server".
        Stream<CatalogSource> stream = store.values().stream()
                .filter(s -> environmentId == null || environmentId.equals(s.environmentId()))
                .filter(s -> sourceKindFilter == null || sourceKindFilter.isBlank()
                        || matchesKind(s.sourceKind(), sourceKindFilter))
                .sorted(Comparator.comparing(CatalogSource::creationDate).reversed());

        List<CatalogSource> all = stream.toList();
        int total = all.size();
        // Example: 12 sources and pageSize 5: page 3 gives from 10 and to 12, so two items.
        // pageNumber must be at least 1 when pageSize is positive.
        int from  = Math.min((pageNumber - 1) * pageSize, total);
        int to    = Math.min(from + pageSize, total);
        List<CatalogSource> slice = all.subList(from, to);
        return new Page<>(slice, pageNumber, slice.size(), total);
    }

    @Override
    public Optional<CatalogSource> findBySourceKind(String environmentId, String sourceKind) {
        // Matching is exact, with no wildcard; with several matches the one returned depends on
        // map iteration order.
        if (sourceKind == null) return Optional.empty();
        return store.values().stream()
                .filter(s -> environmentId == null || environmentId.equals(s.environmentId()))
                .filter(s -> sourceKind.equals(s.sourceKind()))
                .findFirst();
    }

    @Override
    public Optional<CatalogSource> findApimApiByApiId(String environmentId, String apiId) {
        if (apiId == null) return Optional.empty();
        return store.values().stream()
                .filter(s -> environmentId == null || environmentId.equals(s.environmentId()))
                .filter(s -> {
                    SourceDefinition def = s.definition();
                    // Only sources whose definition is an ApimApiSourceDef can match; others,
                    // including a null definition, are skipped.
                    return def instanceof ApimApiSourceDef apim && apiId.equals(apim.apiId());
                })
                .findFirst();
    }

    @Override
    public List<String> environmentIdsBySourceKindPrefix(String sourceKindPrefix) {
        // The prefix is taken literally, without matchesKind's star handling, and must be
        // non-null. Environments are deduplicated but not sorted.
        return store.values().stream()
                .filter(s -> s.sourceKind() != null && s.sourceKind().startsWith(sourceKindPrefix))
                .map(CatalogSource::environmentId)
                .distinct()
                .toList();
    }

    // ── Write ─────────────────────────────────────────────────────────────────────

    @Override
    public CatalogSource save(CatalogSource source) {
        // Upsert by id; an existing source with that id is replaced.
        store.put(source.id(), source);
        return source;
    }

    // ── Delete ────────────────────────────────────────────────────────────────────

    @Override
    public boolean deleteById(UUID id) {
        // Removes only the source; items that reference it live in the item store and are not
        // touched here.
        return store.remove(id) != null;
    }

    // ── Utility ───────────────────────────────────────────────────────────────────

    /** Remove all sources from the store. */
    public void clear() {
        store.clear();
    }

    // ── Internal helpers ──────────────────────────────────────────────────────────

    /**
     * Checks whether a concrete {@code sourceKind} matches a filter, which may end with
     * a {@code *} wildcard (e.g. {@code "mcp-*"} matches {@code "mcp-server"} and
     * {@code "mcp-multi"}).
     */
    private boolean matchesKind(String sourceKind, String pattern) {
        if (sourceKind == null) return false;
        // Only one trailing star is stripped, so a pattern of "*" becomes "" and matches every
        // non-null kind.
        String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
        return sourceKind.startsWith(prefix);
    }
}
