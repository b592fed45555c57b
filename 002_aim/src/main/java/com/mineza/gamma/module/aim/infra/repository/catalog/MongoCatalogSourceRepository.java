/*
 * Persists catalog sources through MongoOperations and converts between the domain record and its
 * Mongo document with a mapper that each repository instance creates for itself. Queries are built
 * from Criteria. A null environment id drops the environment filter, so the lookup spans every
 * environment. Single-result reads go through findOne, which maps a found document to the model.
 * Indexes for the queried and sorted fields are ensured once, after construction. Ids are stored
 * in _id as UUID strings, so every id comparison converts with toString.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.infra.repository.catalog.document.CatalogSourceDocumentMapper;
import com.mineza.gamma.module.aim.infra.repository.catalog.document.CatalogSourceMongo;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Stores catalog sources in the {@code aim_catalog_sources} collection,
 * using a document mapper to convert between model and document.
 */
@RequiredArgsConstructor
public class MongoCatalogSourceRepository implements CatalogSourceRepository {

    private final MongoOperations mongoOperations;
    private final CatalogSourceDocumentMapper mapper = new CatalogSourceDocumentMapper();

    /**
     * Runs once after injection. The single-field indexes back the environment filter, the
     * sourceKind lookups and the newest-first sort in findAll. The compound index matches the
     * three equality fields used by findApimApiByApiId.
     */
    @PostConstruct
    public void ensureIndexes() {
        IndexOperations ops = mongoOperations.indexOps(CatalogSourceMongo.class);
        ops.ensureIndex(new Index().on("environmentId", Sort.Direction.ASC));
        ops.ensureIndex(new Index().on("sourceKind", Sort.Direction.ASC));
        ops.ensureIndex(new Index().on("organizationId", Sort.Direction.ASC));
        ops.ensureIndex(new Index().on("creationDate", Sort.Direction.DESC));
        ops.ensureIndex(new Index().on("environmentId", Sort.Direction.ASC)
                .on("definition.type", Sort.Direction.ASC)
                .on("definition.apiId", Sort.Direction.ASC));
    }

    @Override
    public Optional<CatalogSource> findById(String environmentId, UUID id) {
        // The string form matches what the mapper writes into _id; comparing against the UUID
        // object itself would find nothing.
        Criteria criteria = Criteria.where("_id").is(id.toString());
        if (environmentId != null) {
            criteria = criteria.and("environmentId").is(environmentId);
        }
        return findOne(Query.query(criteria));
    }

    @Override
    public Page<CatalogSource> findAll(String environmentId, String sourceKindPrefix, int pageNumber, int pageSize) {
        // A null or blank prefix applies no kind filter. A trailing '*' is stripped, so "llm*" and
        // "llm" both match kinds starting with "llm". Pattern.quote makes the prefix match
        // literally, and '^' anchors it to the start.
        Criteria criteria = envCriteria(environmentId);
        if (sourceKindPrefix != null && !sourceKindPrefix.isBlank()) {
            String prefix = sourceKindPrefix.endsWith("*")
                    ? sourceKindPrefix.substring(0, sourceKindPrefix.length() - 1) : sourceKindPrefix;
            criteria = criteria.and("sourceKind").regex("^" + Pattern.quote(prefix));
        }
        Query query = Query.query(criteria);
        // Counted before sort, skip and limit are added, so total covers every match and not just
        // this page.
        long total = mongoOperations.count(query, CatalogSourceMongo.class);
        query.with(Sort.by(Sort.Direction.DESC, "creationDate"));
        // pageNumber is 1-based: page 3 with size 20 skips 40 documents.
        query.skip((long) (pageNumber - 1) * pageSize);
        query.limit(pageSize);
        List<CatalogSource> sources = mongoOperations.find(query, CatalogSourceMongo.class).stream()
                .map(mapper::toModel).toList();
        // The third argument is how many items this page actually holds, which can be fewer than
        // pageSize on the last page.
        return new Page<>(sources, pageNumber, sources.size(), total);
    }

    @Override
    public Optional<CatalogSource> findBySourceKind(String environmentId, String sourceKind) {
        // A null kind returns empty at once instead of running a query.
        if (sourceKind == null) {
            return Optional.empty();
        }
        // If several sources share the kind, findOne returns one of them; no sort is applied.
        Criteria criteria = envCriteria(environmentId).and("sourceKind").is(sourceKind);
        return findOne(Query.query(criteria));
    }

    @Override
    public Optional<CatalogSource> findApimApiByApiId(String environmentId, String apiId) {
        if (apiId == null) {
            return Optional.empty();
        }
        Criteria criteria = envCriteria(environmentId)
                .and("definition.type").is("apim-api")
                .and("definition.apiId").is(apiId);
        return findOne(Query.query(criteria));
    }

    /**
     * Returns each distinct environment id that has at least one source whose kind starts with the
     * literal prefix; unlike findAll, a trailing '*' is not stripped here.
     */
    @Override
    public List<String> environmentIdsBySourceKindPrefix(String sourceKindPrefix) {
        Query query = Query.query(Criteria.where("sourceKind").regex("^" + Pattern.quote(sourceKindPrefix)));
        return mongoOperations.findDistinct(query, "environmentId", CatalogSourceMongo.class, String.class);
    }

    @Override
    public CatalogSource save(CatalogSource source) {
        // MongoOperations.save inserts or replaces by _id. The caller's object is returned
        // unchanged.
        mongoOperations.save(mapper.toDocument(source));
        return source;
    }

    @Override
    public boolean deleteById(UUID id) {
        // True only if a document was removed; deletion is not scoped to an environment.
        return mongoOperations.remove(Query.query(Criteria.where("_id").is(id.toString())),
                CatalogSourceMongo.class).getDeletedCount() > 0;
    }

    /**
     * findOne yields null when nothing matches, which becomes an empty Optional.
     */
    private Optional<CatalogSource> findOne(Query query) {
        return Optional.ofNullable(mongoOperations.findOne(query, CatalogSourceMongo.class)).map(mapper::toModel);
    }

    /**
     * An empty Criteria matches every document and can still be extended with and(...) by callers.
     */
    private Criteria envCriteria(String environmentId) {
        if (environmentId == null) {
            return new Criteria();
        }
        return Criteria.where("environmentId").is(environmentId);
    }
}
