/*
 * Stores catalog items in MongoDB and queries them, converting between CatalogItem objects and
 * CatalogItemMongo documents through one CatalogItemDocumentMapper. At startup it creates
 * single-field indexes and two partial unique indexes, removing an older unique index first. Every
 * read except findById requires an environment id. List reads count the matches, then sort newest
 * first by creationDate and apply skip and limit. Name-ordered model searches instead use an
 * aggregation that sorts on a lower-cased copy of the name. Writes save one document or upsert
 * many in one bulk call. Deletes match only on id, sourceId or parentId, in every environment.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.ModelSearch;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.infra.repository.catalog.document.CatalogItemDocumentMapper;
import com.mineza.gamma.module.aim.infra.repository.catalog.document.CatalogItemMongo;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.FindAndReplaceOptions;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.StringOperators;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.mongodb.core.index.PartialIndexFilter;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class MongoCatalogItemRepository implements CatalogItemRepository {

    /**
     * Temporary field that paginateByLowerCaseName adds to each document to hold the lower-cased
     * definition.name it sorts on.
     */
    private static final String NAME_SORT_KEY = "nameSortKey";

    private static final String QUERY_KEY_INDEX = "aim_catalog_items_sourceId_queryKey_unique";
    private static final String LEGACY_QUERY_NAME_INDEX = "aim_catalog_items_sourceId_queryName_unique";

    /** Partial-filter expression: only documents whose {@code queryKey} is a string
     *  are covered by the {@code (sourceId, queryKey)} unique index. */
    private static final Document QUERY_KEY_FILTER =
            new Document("queryKey", new Document("$type", "string"));

    private final MongoOperations mongoOperations;

    private final CatalogItemDocumentMapper mapper = new CatalogItemDocumentMapper();

    public MongoCatalogItemRepository(MongoOperations mongoOperations) {
        this.mongoOperations = mongoOperations;
    }

    /**
     * Ensures the catalog item indexes exist at startup and drops the legacy
     * {@code (sourceId, queryName)} unique index.
     */
    @PostConstruct
    public void ensureIndexes() {
        IndexOperations ops = mongoOperations.indexOps(CatalogItemMongo.class);

        // ensureIndex leaves an identical existing index alone, so this whole method can run on
        // every startup.
        ops.ensureIndex(new Index().on("environmentId", Sort.Direction.ASC));
        ops.ensureIndex(new Index().on("kind", Sort.Direction.ASC));
        ops.ensureIndex(new Index().on("sourceId", Sort.Direction.ASC));
        ops.ensureIndex(new Index().on("sourceKind", Sort.Direction.ASC));
        ops.ensureIndex(new Index().on("parentId", Sort.Direction.ASC));
        ops.ensureIndex(new Index().on("organizationId", Sort.Direction.ASC));
        // Descending to match the default newest-first sort used by paginate.
        ops.ensureIndex(new Index().on("creationDate", Sort.Direction.DESC));

        // Drop the legacy (sourceId, queryName) index before ensuring its
        // (sourceId, queryKey) partial unique replacement.
        dropIndexIfPresent(ops, LEGACY_QUERY_NAME_INDEX);
        // Only documents whose queryKey is a string are covered. Two items in one source that both
        // lack queryKey are accepted, but two with the same queryKey string in one source fail
        // with a duplicate key error.
        ops.ensureIndex(new Index()
                .partial(PartialIndexFilter.of(QUERY_KEY_FILTER))
                .on("sourceId", Sort.Direction.ASC)
                .on("queryKey", Sort.Direction.ASC)
                .unique()
                .named(QUERY_KEY_INDEX));

        // Slugs are unique per environment and kind. Any document where the slug field is present
        // is covered, and one without the field is not.
        ops.ensureIndex(new Index()
                .partial(PartialIndexFilter.of(Criteria.where("slug").exists(true)))
                .on("environmentId", Sort.Direction.ASC)
                .on("kind", Sort.Direction.ASC)
                .on("slug", Sort.Direction.ASC)
                .unique()
                .named("aim_catalog_items_slug_unique"));

    }

    private static void dropIndexIfPresent(IndexOperations ops, String name) {
        // The drop happens only when the name is listed, so startup still works once the index is
        // gone.
        boolean present = ops.getIndexInfo().stream().anyMatch(info -> name.equals(info.getName()));
        if (present) {
            ops.dropIndex(name);
        }
    }

    // ===== Reads =====

    @Override
    public Optional<CatalogItem> findById(String environmentId, UUID id) {
        // Ids are stored as the UUID's string form, so every id match compares against toString().
        var criteria = Criteria.where("_id").is(id.toString());
        // A null environmentId searches every environment. This is the only read that does not go
        // through envCriteria.
        if (environmentId != null) {
            criteria = criteria.and("environmentId").is(environmentId);
        }
        return findOne(Query.query(criteria));
    }

    @Override
    public Optional<CatalogItem> findBySlug(String environmentId, String kind, String slug) {
        // A null slug returns empty at once instead of querying for a null slug.
        if (slug == null) {
            return Optional.empty();
        }
        // envCriteria throws NullPointerException when environmentId is null, so every read built
        // on it needs an environment.
        var criteria = envCriteria(environmentId).and("kind").is(kind).and("slug").is(slug);
        return findOne(Query.query(criteria));
    }

    @Override
    public Page<CatalogItem> findAll(String environmentId, int pageNumber, int pageSize) {
        return paginate(Query.query(envCriteria(environmentId)), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByKind(String environmentId, String kind, int pageNumber, int pageSize) {
        return paginate(Query.query(envCriteria(environmentId).and("kind").is(kind)), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findBySourceId(String environmentId, UUID sourceId, int pageNumber, int pageSize) {
        return paginate(Query.query(envCriteria(environmentId).and("sourceId").is(sourceId.toString())),
                pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findKnowledge(String environmentId, String queryText, String type,
                                           int pageNumber, int pageSize) {
        var criteria = envCriteria(environmentId).and("kind").is("knowledge");
        // Each optional filter is added only when present. A null type or a blank query text
        // leaves that filter out.
        if (type != null) {
            criteria = criteria.and("definition.type").is(type);
        }
        if (queryText != null && !queryText.isBlank()) {
            criteria = addTextFilter(criteria, queryText);
        }

        return paginate(Query.query(criteria), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByParentId(String environmentId, UUID parentId, int pageNumber, int pageSize) {
        return paginate(Query.query(envCriteria(environmentId).and("parentId").is(parentId.toString())), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByParentIdAndKind(String environmentId, UUID parentId, String kind, int pageNumber, int pageSize) {
        // Both conditions must hold: children of this parent that are of this kind.
        return paginate(Query.query(envCriteria(environmentId)
                .and("parentId").is(parentId.toString())
                .and("kind").is(kind)), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> textSearch(String environmentId, String queryText, String kind, int pageNumber, int pageSize) {
        var criteria = envCriteria(environmentId);
        // A null kind searches every kind.
        if (kind != null) {
            criteria = criteria.and("kind").is(kind);
        }
        if (queryText != null && !queryText.isBlank()) {
            criteria = addTextFilter(criteria, queryText);
        }
        return paginate(Query.query(criteria), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findItems(String environmentId, String queryText, String kind, UUID sourceId, String sourceKind, int pageNumber, int pageSize) {
        var criteria = envCriteria(environmentId);
        if (kind != null) {
            criteria = criteria.and("kind").is(kind);
        }
        if (sourceId != null) {
            criteria = criteria.and("sourceId").is(sourceId.toString());
        }
        if (sourceKind != null) {
            criteria = criteria.and("sourceKind").is(sourceKind);
        }
        if (queryText != null && !queryText.isBlank()) {
            criteria = addTextFilter(criteria, queryText);
        }
        return paginate(Query.query(criteria), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findModels(String environmentId, ModelSearch search, int pageNumber, int pageSize) {
        var criteria = envCriteria(environmentId).and("kind").is("model");
        if (search.sourceId() != null) {
            criteria = criteria.and("sourceId").is(search.sourceId().toString());
        }
        if (search.sourceKind() != null) {
            criteria = criteria.and("sourceKind").is(search.sourceKind());
        }
        // A blank provider is ignored, just like a null one.
        if (search.provider() != null && !search.provider().isBlank()) {
            criteria = criteria.and("definition.provider").is(search.provider());
        }
        if (search.query() != null && !search.query().isBlank()) {
            criteria = addTextFilter(criteria, search.query());
        }

        // Switching on a null order throws NullPointerException.
        return switch (search.order()) {
            case IMPORTED_DESC -> paginate(Query.query(criteria),
                    Sort.by(Sort.Direction.DESC, "creationDate"),
                    pageNumber, pageSize);
            case IMPORTED_ASC -> paginate(Query.query(criteria),
                    Sort.by(Sort.Direction.ASC, "creationDate"),
                    pageNumber, pageSize);
            // A plain sort on definition.name compares bytes, so "Zeta" would come before "apple".
            // Sorting on the lower-cased copy puts "apple" first.
            case NAME_ASC -> paginateByLowerCaseName(criteria, Sort.Direction.ASC, pageNumber, pageSize);
            case NAME_DESC -> paginateByLowerCaseName(criteria, Sort.Direction.DESC, pageNumber, pageSize);
        };
    }

    @Override
    public List<String> findModelProviders(String environmentId) {
        var query = Query.query(envCriteria(environmentId).and("kind").is("model"));
        // Nulls and blank providers are dropped. The rest are sorted case-sensitively.
        return mongoOperations.findDistinct(query, "definition.provider", CatalogItemMongo.class, String.class)
                .stream()
                .filter(p -> p != null && !p.isBlank())
                .sorted()
                .toList();
    }

    @Override
    public Stream<CatalogItem> streamBySource(String environmentId, String kind, UUID sourceId) {
        var criteria = envCriteria(environmentId).and("kind").is(kind).and("sourceId").is(sourceId.toString());
        // The stream holds an open database cursor until it is closed, so callers must close it.
        // Items come in no set order.
        return mongoOperations.stream(Query.query(criteria), CatalogItemMongo.class).map(mapper::toModel);
    }

    // ===== Writes =====

    @Override
    public CatalogItem save(CatalogItem item) {
        // Inserts the document, or replaces it if one with the same _id exists. The given item is
        // returned as is, not read back.
        mongoOperations.save(mapper.toDocument(item));
        return item;
    }

    @Override
    public List<CatalogItem> saveAll(List<CatalogItem> items) {
        // An empty list is returned without building a bulk operation.
        if (items.isEmpty()) {
            return items;
        }
        // In unordered mode the server tries every replace even if some fail, such as on a
        // duplicate queryKey, and reports the failures when execute runs.
        var bulk = mongoOperations.bulkOps(BulkOperations.BulkMode.UNORDERED, CatalogItemMongo.class);
        for (CatalogItem item : items) {
            // A document is replaced only when both its id and its environmentId match. Otherwise
            // the upsert inserts a new document.
            var criteria = Criteria.where("_id").is(item.id().toString()).and("environmentId").is(item.environmentId());
            bulk.replaceOne(Query.query(criteria), mapper.toDocument(item),
                    FindAndReplaceOptions.options().upsert());
        }
        bulk.execute();
        return items;
    }

    @Override
    public boolean deleteById(UUID id) {
        // True only if a document was actually removed. An unknown id gives false.
        return mongoOperations.remove(Query.query(Criteria.where("_id").is(id.toString())), CatalogItemMongo.class)
                .getDeletedCount() > 0;
    }

    @Override
    public int deleteBySourceId(UUID sourceId) {
        // The long delete count is cast to int.
        return (int) mongoOperations.remove(Query.query(Criteria.where("sourceId").is(sourceId.toString())), CatalogItemMongo.class)
                .getDeletedCount();
    }

    @Override
    public int deleteByParentId(UUID parentId) {
        return (int) mongoOperations.remove(Query.query(Criteria.where("parentId").is(parentId.toString())), CatalogItemMongo.class)
                .getDeletedCount();
    }

    // ===== Helpers =====

    private Optional<CatalogItem> findOne(Query query) {
        // An empty result from findOne becomes Optional.empty().
        return Optional.ofNullable(mongoOperations.findOne(query, CatalogItemMongo.class)).map(mapper::toModel);
    }

    private List<CatalogItem> findAll(Query query) {
        return mongoOperations.find(query, CatalogItemMongo.class).stream().map(mapper::toModel).toList();
    }

    private Criteria envCriteria(String environmentId) {
        return Criteria.where("environmentId").is(Objects.requireNonNull(environmentId, "environmentId is required for catalog queries"));
    }

    private Criteria addTextFilter(Criteria criteria, String queryText) {
        // Pattern.quote makes the user text literal, so "a.b" matches only a real dot. The pattern
        // is not anchored, so any substring matches, in any case.
        var regex = Pattern.compile(Pattern.quote(queryText), Pattern.CASE_INSENSITIVE);
        // The item matches if any of the six fields contains the text. This OR is combined with
        // the conditions already on the criteria.
        return criteria.orOperator(
                Criteria.where("definition.name").regex(regex),
                Criteria.where("definition.queryName").regex(regex),
                Criteria.where("definition.provider").regex(regex),
                Criteria.where("definition.description").regex(regex),
                Criteria.where("definition.serverInfo.name").regex(regex),
                Criteria.where("extensions.description").regex(regex));
    }

    private Page<CatalogItem> paginateByLowerCaseName(Criteria criteria, Sort.Direction direction, int pageNumber, int pageSize) {
        // The total is counted with the same criteria, separately from the page fetch.
        long total = mongoOperations.count(Query.query(criteria), CatalogItemMongo.class);
        var aggregation = Aggregation.newAggregation(
                Aggregation.match(criteria),
                Aggregation.addFields()
                        .addFieldWithValue(NAME_SORT_KEY, StringOperators.valueOf("definition.name").toLower())
                        .build(),
                Aggregation.sort(Sort.by(direction, NAME_SORT_KEY)
                        .and(Sort.by(Sort.Direction.DESC, "creationDate"))),
                Aggregation.skip((long) (pageNumber - 1) * pageSize),
                Aggregation.limit(pageSize));
        var items = mongoOperations.aggregate(aggregation, CatalogItemMongo.class, CatalogItemMongo.class)
                .getMappedResults()
                .stream()
                .map(mapper::toModel)
                .toList();
        // The page size stored is the number of items returned. Example: 1,200 matches with a page
        // size of 500 give 200 on page 3, with a total of 1,200.
        return new Page<>(items, pageNumber, items.size(), total);
    }

    private Page<CatalogItem> paginate(Query query, int pageNumber, int pageSize) {
        // The default order is newest first by creationDate.
        return paginate(query, Sort.by(Sort.Direction.DESC, "creationDate"), pageNumber, pageSize);
    }

    private Page<CatalogItem> paginate(Query query, Sort sort, int pageNumber, int pageSize) {
        // Counted before with, skip and limit change this same Query object, so the total covers
        // every match and not just one page.
        long total = mongoOperations.count(query, CatalogItemMongo.class);
        // These calls modify the caller's Query in place, which is why each public method builds a
        // fresh one.
        query.with(sort);
        query.skip((long) (pageNumber - 1) * pageSize);
        query.limit(pageSize);
        List<CatalogItem> items = findAll(query);
        return new Page<>(items, pageNumber, items.size(), total);
    }
}
