package com.mineza.gamma.module.aim.catalog.repository;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Repository contract for {@link CatalogItem} rows. Items are scoped by {@code environmentId}.
 */
public interface CatalogItemRepository {

    /**
     * Find an item by id, optionally filtered by {@code environmentId} (null → no filter).
     */
    Optional<CatalogItem> findById(String environmentId, UUID id);

    /**
     * Find an item by its human-readable {@code slug} within an environment and kind.
     *
     * <p>Returns {@link Optional#empty()} when no row matches {@code (environmentId, kind, slug)}.
     */
    Optional<CatalogItem> findBySlug(String environmentId, String kind, String slug);

    /**
     * Return all items visible in the given environment, newest-first, paginated.
     *
     * @param pageNumber 1-based
     */
    Page<CatalogItem> findAll(String environmentId, int pageNumber, int pageSize);

    /**
     * Return items of a given kind within an environment, paginated.
     *
     * @param environmentId environment scope
     */
    Page<CatalogItem> findByKind(String environmentId, String kind, int pageNumber, int pageSize);

    /**
     * Return all items sourced from the given catalog source, paginated.
     *
     * @param environmentId  environment scope
     * @param sourceId       source id to match against {@link CatalogItem#sourceId()}
     */
    Page<CatalogItem> findBySourceId(String environmentId, UUID sourceId, int pageNumber, int pageSize);

    /**
     * Return all items discovered under the given parent item (e.g. tools/prompts under an
     * MCP server), paginated.
     *
     * @param environmentId  environment scope
     * @param parentId       parent id to match against {@link CatalogItem#parentId()}
     */
    Page<CatalogItem> findByParentId(String environmentId, UUID parentId, int pageNumber, int pageSize);

    /**
     * Return all items discovered under the given parent item that match a specific kind
     * (e.g. all tools under an MCP server), paginated.
     *
     * @param environmentId  environment scope
     * @param parentId       parent id to match against {@link CatalogItem#parentId()}
     * @param kind           kind of the items to return (e.g. {@code "mcp-tool"})
     */
    Page<CatalogItem> findByParentIdAndKind(String environmentId, UUID parentId, String kind,
            int pageNumber, int pageSize);

    /**
     * Full-text search. Matches against human-readable columns chosen by the repository.
     *
     * @param environmentId environment scope
     * @param query         free-text query (null → match all)
     * @param kind          optional kind filter (null = all kinds)
     * @param pageNumber    1-based
     * @param pageSize
     */
    Page<CatalogItem> textSearch(String environmentId, String query,
            String kind,
            int pageNumber, int pageSize);

    /**
     * Primitive query for catalog items, with environment scoping and full-text matching
     * applied by the impl. All arguments nullable except {@code environmentId}; null on
     * an optional filter means no filter.
     *
     * @param environmentId environment scope
     * @param query         free-text query (null or blank → match all)
     * @param kind          optional kind filter
     * @param sourceId      optional source filter
     * @param sourceKind    optional source-kind filter
     * @param pageNumber    1-based
     * @param pageSize
     */
    Page<CatalogItem> findItems(String environmentId, String query, String kind,
            UUID sourceId, String sourceKind,
            int pageNumber, int pageSize);

    /**
     * Return knowledge items (kind {@code knowledge}) in an environment, optionally narrowed
     * by {@code type}, with optional full-text {@code query}, paginated.
     *
     * @param environmentId environment scope
     * @param query         free-text query (null or blank → match all)
     * @param type          optional {@code KnowledgeDefinition.type} filter (null = all)
     * @param pageNumber    1-based
     * @param pageSize
     */
    Page<CatalogItem> findKnowledge(String environmentId, String query,
            String type, int pageNumber, int pageSize);

    /**
     * Search model items (kind {@code model}) with dedicated filters, optional full-text search
     * and an explicit ordering. Unlike {@link #findItems} this can narrow by model provider and
     * sort. {@code environmentId} is mandatory.
     */
    Page<CatalogItem> findModels(String environmentId, ModelSearch search, int pageNumber, int pageSize);

    /**
     * List the distinct model providers known in an environment, sorted. Scoped by the
     * mandatory {@code environmentId}.
     */
    List<String> findModelProviders(String environmentId);

    /**
     * Return a stream of all items for a given source and kind.
     *
     * @param environmentId environment scope
     * @param kind          kind of items
     * @param sourceId      source id to match
     */
    Stream<CatalogItem> streamBySource(String environmentId, String kind,
            UUID sourceId);

    /**
     * Persist (insert or overwrite) a single item. Upsert by id.
     */
    CatalogItem save(CatalogItem item);

    /**
     * Persist a batch of items (upsert).
     */
    List<CatalogItem> saveAll(List<CatalogItem> items);

    /**
     * Delete an item by id.
     */
    boolean deleteById(UUID id);

    /**
     * Delete all items for a given catalog source.
     *
     * @param sourceId source whose items should be removed
     * @return number of deleted records
     */
    int deleteBySourceId(UUID sourceId);

    /**
     * Delete all discovered items whose {@code parentId} matches the given value.
     *
     * @param parentId parent id whose descendants should be removed
     * @return number of deleted records
     */
    int deleteByParentId(UUID parentId);
}
