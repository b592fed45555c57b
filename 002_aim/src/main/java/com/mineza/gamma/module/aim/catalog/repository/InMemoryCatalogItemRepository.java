/*
 * Keeps catalog items in a concurrent map keyed by id and answers each query by streaming its
 * values. Most reads go through filteredStream, which requires an environment id, keeps that
 * environment's items and sorts them newest-first. Each query then stacks its own filters, and
 * paged ones end in paginate, which collects all matches before slicing. Kind and text matching
 * use kindOf and searchableText, exhaustive switches over the item subtypes. Writes are map puts
 * by id, and deletes by source or parent collect the matching ids first, then remove them.
 */
package com.mineza.gamma.module.aim.catalog.repository;

import com.mineza.gamma.module.aim.catalog.model.Agent;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.Knowledge;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;
import com.mineza.gamma.module.aim.catalog.model.McpResource;
import com.mineza.gamma.module.aim.catalog.model.McpServer;
import com.mineza.gamma.module.aim.catalog.model.McpTool;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.model.Skill;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Fully in-memory {@link CatalogItemRepository} backed by a
 * {@link ConcurrentHashMap}.
 *
 * <p>
 * Has no dependency on persistence infrastructure; it can be instantiated
 * directly. Single-collection operations are thread-safe via
 * {@link ConcurrentHashMap}.
 */
public class InMemoryCatalogItemRepository implements CatalogItemRepository {

    /** Backing store, keyed by item id. */
    private final ConcurrentHashMap<UUID, CatalogItem> store = new ConcurrentHashMap<>();

    // ── Read ──────────────────────────────────────────────────────────────────────

    @Override
    public Optional<CatalogItem> findById(String environmentId, UUID id) {
        // A null environmentId turns the environment check off here, whereas the other reads
        // reject null; an item of another environment is reported as absent.
        return Optional.ofNullable(store.get(id))
                .filter(i -> environmentId == null || environmentId.equals(i.environmentId()));
    }

    @Override
    public Optional<CatalogItem> findBySlug(String environmentId, String kind, String slug) {
        // Bypasses filteredStream and its sort, so with duplicate slugs the item returned depends
        // on map iteration order. A null kind or slug matches nothing.
        requireEnv(environmentId);
        return store.values().stream()
                .filter(i -> environmentId.equals(i.environmentId()))
                .filter(i -> kindOf(i).equals(kind))
                .filter(i -> slug != null && slug.equals(i.slug()))
                .findFirst();
    }

    @Override
    public Page<CatalogItem> findAll(String environmentId, int pageNumber, int pageSize) {
        return paginate(filteredStream(environmentId), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByKind(String environmentId, String kind, int pageNumber, int pageSize) {
        // kind is compared exactly with kindOf's strings; a null kind yields an empty page, not
        // all kinds.
        Stream<CatalogItem> s = filteredStream(environmentId)
                .filter(i -> kindOf(i).equals(kind));
        return paginate(s, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findBySourceId(String environmentId, UUID sourceId, int pageNumber, int pageSize) {
        // sourceId must be non-null; a null throws NullPointerException once an item reaches this
        // filter.
        Stream<CatalogItem> s = filteredStream(environmentId)
                .filter(i -> sourceId.equals(i.sourceId()));
        return paginate(s, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByParentId(String environmentId, UUID parentId, int pageNumber, int pageSize) {
        Stream<CatalogItem> s = filteredStream(environmentId)
                .filter(i -> parentId.equals(i.parentId()));
        return paginate(s, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByParentIdAndKind(String environmentId, UUID parentId, String kind,
            int pageNumber, int pageSize) {
        Stream<CatalogItem> s = filteredStream(environmentId)
                .filter(i -> parentId.equals(i.parentId()))
                .filter(i -> kindOf(i).equals(kind));
        return paginate(s, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> textSearch(String environmentId, String query,
            String kind, int pageNumber, int pageSize) {
        // A null query becomes "", which every text contains, so all items pass; a blank query is
        // kept as is and matches only texts containing that whitespace, unlike findItems. Both
        // sides are lowercased, so matching ignores case.
        String q = query == null ? "" : query.toLowerCase();
        Stream<CatalogItem> s = filteredStream(environmentId)
                .filter(i -> kind == null || kindOf(i).equals(kind))
                .filter(i -> searchableText(i).toLowerCase().contains(q));
        return paginate(s, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findItems(String environmentId, String query, String kind,
            UUID sourceId, String sourceKind, int pageNumber, int pageSize) {
        // A null or blank query turns the text filter off, and each null filter argument is
        // likewise skipped.
        String q = query != null && !query.isBlank() ? query.toLowerCase() : null;
        Stream<CatalogItem> s = filteredStream(environmentId)
                .filter(i -> kind == null || kindOf(i).equals(kind))
                .filter(i -> sourceId == null || sourceId.equals(i.sourceId()))
                .filter(i -> sourceKind == null || sourceKind.equals(i.sourceKind()))
                .filter(i -> q == null || searchableText(i).toLowerCase().contains(q));
        return paginate(s, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findKnowledge(String environmentId, String query,
            String type, int pageNumber, int pageSize) {
        String q = query != null && !query.isBlank() ? query.toLowerCase() : null;
        // Only Knowledge passes this type check, which keeps the cast in the next filter valid;
        // type is compared exactly and case-sensitively.
        Stream<CatalogItem> s = filteredStream(environmentId)
                .filter(i -> i instanceof Knowledge)
                .filter(i -> type == null || type.equals(((Knowledge) i).definition().type()))
                .filter(i -> q == null || searchableText(i).toLowerCase().contains(q));
        return paginate(s, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findModels(String environmentId, ModelSearch search, int pageNumber, int pageSize) {
        // search and its order must be non-null, since its fields are read unguarded and
        // modelOrder switches on the order. The query is lowercased but provider is not, so
        // provider matching is exact. The sort replaces filteredStream's order and runs after the
        // Model filter, which keeps the casts in modelOrder valid.
        String q = search.query() != null && !search.query().isBlank() ? search.query().toLowerCase() : null;
        String provider = search.provider() != null && !search.provider().isBlank() ? search.provider() : null;
        Stream<CatalogItem> s = filteredStream(environmentId)
                .filter(Model.class::isInstance)
                .filter(i -> search.sourceId() == null || search.sourceId().equals(i.sourceId()))
                .filter(i -> search.sourceKind() == null || search.sourceKind().equals(i.sourceKind()))
                .filter(i -> provider == null || provider.equals(((Model) i).definition().provider()))
                .filter(i -> q == null || searchableText(i).toLowerCase().contains(q))
                .sorted(modelOrder(search.order()));
        return paginate(s, pageNumber, pageSize);
    }

    /**
     * Model ordering. Name ties fall back to newest-first (import date) so ordering is stable.
     */
    private static Comparator<CatalogItem> modelOrder(ModelSearch.Order order) {
        // Null names sort last in ascending order; reversed() flips the whole comparator, so
        // NAME_DESC puts null names first.
        Comparator<CatalogItem> byName = Comparator.comparing(
                (CatalogItem i) -> ((Model) i).definition().name(),
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        Comparator<CatalogItem> byImport = Comparator.comparing(CatalogItem::creationDate);
        return switch (order) {
        case IMPORTED_DESC -> byImport.reversed();
        case IMPORTED_ASC -> byImport;
        // Example: two models named "alpha" created at t1 before t2 come out t2 then t1 in both
        // name orders, since only byName is reversed for NAME_DESC.
        case NAME_ASC -> byName.thenComparing(byImport.reversed());
        case NAME_DESC -> byName.reversed().thenComparing(byImport.reversed());
        };
    }

    @Override
    public List<String> findModelProviders(String environmentId) {
        // Null and blank providers are dropped and duplicates collapsed; the natural String sort
        // is case-sensitive, so "Zeta" precedes "acme", unlike the case-insensitive name sort.
        return filteredStream(environmentId)
                .filter(Model.class::isInstance)
                .map(i -> ((Model) i).definition().provider())
                .filter(p -> p != null && !p.isBlank())
                .distinct()
                .sorted()
                .toList();
    }

    // ── Write ─────────────────────────────────────────────────────────────────────

    @Override
    public CatalogItem save(CatalogItem item) {
        // Upsert with no environment check: an existing id is replaced even when the new item
        // belongs to another environment.
        store.put(item.id(), item);
        return item;
    }

    @Override
    public List<CatalogItem> saveAll(List<CatalogItem> items) {
        // Items are put one at a time, so a concurrent reader may see part of the batch; a
        // repeated id keeps the later item.
        items.forEach(i -> store.put(i.id(), i));
        return items;
    }

    // ── Streaming read ────────────────────────────────────────────────────────────

    /**
     * Stream items of the environment for a given source and kind, newest-first.
     */
    @Override
    public Stream<CatalogItem> streamBySource(String environmentId, String kind,
            UUID sourceId) {
        // Lazy: the store is read only when the caller runs a terminal operation, and the sort
        // then pulls in all matches at once. A null environmentId still fails at once via
        // requireEnv.
        return filteredStream(environmentId)
                .filter(i -> kindOf(i).equals(kind))
                .filter(i -> sourceId.equals(i.sourceId()));
    }

    // ── Delete ────────────────────────────────────────────────────────────────────

    @Override
    public boolean deleteById(UUID id) {
        return store.remove(id) != null;
    }

    @Override
    public int deleteBySourceId(UUID sourceId) {
        // Environment is ignored, so this source's items are deleted in every environment. The ids
        // are gathered before removal, and their count is returned.
        List<UUID> toRemove = store.values().stream()
                .filter(i -> sourceId.equals(i.sourceId()))
                .map(CatalogItem::id)
                .toList();
        toRemove.forEach(store::remove);
        return toRemove.size();
    }

    @Override
    public int deleteByParentId(UUID parentId) {
        // Removes direct children only; items whose parent is one of those children stay in the
        // store.
        List<UUID> toRemove = store.values().stream()
                .filter(i -> parentId.equals(i.parentId()))
                .map(CatalogItem::id)
                .toList();
        toRemove.forEach(store::remove);
        return toRemove.size();
    }

    // ── Utility ───────────────────────────────────────────────────────────────────

    /**
     * Remove all items from the store.
     */
    public void clear() {
        store.clear();
    }

    // ── Internal helpers ──────────────────────────────────────────────────────────

    /** Returns the items of the given environment, newest-first. */
    private Stream<CatalogItem> filteredStream(String environmentId) {
        // Every read must carry an environment; fail loudly on null.
        requireEnv(environmentId);
        // This newest-first order is the default for the paged queries; findModels re-sorts and
        // findBySlug does not use this helper.
        return store.values().stream()
                .filter(i -> environmentId.equals(i.environmentId()))
                .sorted(Comparator.comparing(CatalogItem::creationDate).reversed());
    }

    private static void requireEnv(String environmentId) {
        Objects.requireNonNull(environmentId, "environmentId is required for catalog queries");
    }

    private Page<CatalogItem> paginate(Stream<CatalogItem> stream, int pageNumber, int pageSize) {
        List<CatalogItem> all = stream.toList();
        int total = all.size();
        // Example: 25 matches and pageSize 10: page 3 gives from 20 and to 25, so five items; page
        // 5 gives from 25 and an empty slice, with total still 25. A pageNumber below 1 with a
        // positive pageSize, or a negative pageSize, makes subList throw.
        int from = Math.min((pageNumber - 1) * pageSize, total);
        int to = Math.min(from + pageSize, total);
        List<CatalogItem> slice = all.subList(from, to);
        // pageElements is the slice size, so a short last page reports its real count.
        return new Page<>(slice, pageNumber, slice.size(), total);
    }

    /** Map a sealed {@link CatalogItem} subtype to its canonical kind string. */
    private String kindOf(CatalogItem item) {
        // Exhaustive switch with no default over the sealed type: a new subtype will not compile
        // until it gets a case here and in searchableText.
        return switch (item) {
        case Model m -> "model";
        case McpServer s -> "mcp-server";
        case McpTool t -> "mcp-tool";
        case McpPrompt p -> "mcp-prompt";
        case McpResource r -> "mcp-resource";
        case Skill sk -> "skill";
        case Knowledge k -> "knowledge";
        case Agent a -> "agent";
        };
    }

    /**
     * Build a single searchable string from the human-readable properties of any
     * {@link CatalogItem}.
     */
    private String searchableText(CatalogItem item) {
        // Only McpServer guards against null nested values; the other cases read definition()
        // directly. Callers lowercase the result.
        return switch (item) {
        case Model m -> join(m.definition().name(), m.definition().queryName(),
                m.definition().provider(), m.definition().description());
        case McpServer s -> join(
                s.definition() != null && s.definition().serverInfo() != null ? s.definition().serverInfo().name() : null,
                s.extensions() != null ? s.extensions().description() : null);
        case McpTool t -> join(t.definition().name(), t.definition().description());
        case McpPrompt p -> join(p.definition().name(), p.definition().description());
        case McpResource r -> join(r.definition().name(), r.definition().description(), r.definition().uri());
        case Skill sk -> join(sk.definition().name(), sk.definition().description(),
                sk.definition().content());
        case Knowledge k -> join(k.definition().name(), k.definition().description(),
                k.definition().content(), k.definition().uri());
        case Agent a -> join(a.definition().name(), a.definition().description(),
                a.definition().url());
        };
    }

    private String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        // Null parts are skipped without extra spaces, so join(null, "a", null, "b") gives "a b".
        // Because the fields share one string, a query can span them: name "foo" and description
        // "bar" match "o b".
        for (String p : parts) {
            if (p != null) {
                if (!sb.isEmpty())
                    sb.append(' ');
                sb.append(p);
            }
        }
        return sb.toString();
    }
}
