/*
 * Stores authorization entities in MongoDB and reads them back as domain objects through
 * AuthzEntityDocumentMapper. Every query starts from the environmentId condition, so no lookup,
 * page or delete crosses environments. Plain reads go through one private find that sorts by _id
 * for a stable order, while findAfterEntityId sorts by entityId for keyset paging. Filtered
 * queries collect their conditions in filtered and join them with $and.
 */
package com.mineza.gamma.authorization.infra.repository.entity;

import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/** MongoDB {@link AuthzEntityRepository}: one document per entity, parents and targets embedded. */
@AllArgsConstructor
public class MongoAuthzEntityRepository implements AuthzEntityRepository {

    private final MongoOperations mongo;

    @PostConstruct
    void ensureIndexes() {
        // This runs once after construction. The unique index rejects a second entity with the
        // same entityId in one environment, and ensureIndex leaves an existing index of that
        // definition in place.
        mongo.indexOps(AuthzEntityMongo.class)
            .ensureIndex(new Index().on("environmentId", Sort.Direction.ASC).on("entityId", Sort.Direction.ASC).unique().named("e1ei1"));
    }

    @Override
    public AuthzEntity save(AuthzEntity entity) {
        // MongoOperations.save inserts or replaces the document by its _id, and the input entity
        // is returned unchanged.
        mongo.save(AuthzEntityDocumentMapper.toDocument(entity));
        return entity;
    }

    @Override
    public List<AuthzEntity> saveAll(Collection<AuthzEntity> entities) {
        // Entities are saved one by one, so a failure part way leaves the earlier ones written.
        entities.forEach(this::save);
        return List.copyOf(entities);
    }

    @Override
    public Optional<AuthzEntity> findById(String environmentId, String id) {
        // Because of the environment condition, an id from another environment is not found.
        return find(env(environmentId).and("_id").is(id)).stream().findFirst();
    }

    @Override
    public Optional<AuthzEntity> findByEntityId(String environmentId, String entityId) {
        return find(env(environmentId).and("entityId").is(entityId)).stream().findFirst();
    }

    @Override
    public List<AuthzEntity> findAllActive(String environmentId) {
        // ne(false) also matches documents where active is missing or null, so those count as
        // active.
        return find(env(environmentId).and("active").ne(false));
    }

    @Override
    public List<AuthzEntity> findAll(String environmentId) {
        return find(env(environmentId));
    }

    @Override
    public List<AuthzEntity> findByKind(String environmentId, AuthzEntityKind kind) {
        return find(env(environmentId).and("kind").is(kind));
    }

    @Override
    public List<AuthzEntity> findByEntityIdPrefix(String environmentId, String prefix) {
        // Pattern.quote makes the prefix literal: "policy." matches "policy.read" but not
        // "policyXread".
        return find(env(environmentId).and("entityId").regex("^" + Pattern.quote(prefix)));
    }

    @Override
    public List<AuthzEntity> findByAnyEntityIdPrefix(String environmentId, Collection<String> prefixes) {
        // An empty collection returns early, because $or needs at least one clause.
        if (prefixes == null || prefixes.isEmpty()) {
            return List.of();
        }
        return find(env(environmentId).orOperator(prefixes.stream().map(p -> Criteria.where("entityId").regex("^" + Pattern.quote(p))).toArray(Criteria[]::new)));
    }

    @Override
    public List<AuthzEntity> findByTarget(String environmentId, String target) {
        // targets is an array, and equality matches any one element of it.
        return find(env(environmentId).and("targets").is(target));
    }

    @Override
    public List<AuthzEntity> findByParent(String environmentId, String parentEntityId) {
        return find(env(environmentId).and("parents.entityId").is(parentEntityId));
    }

    @Override
    public List<AuthzEntity> findByEntityIds(String environmentId, Collection<String> entityIds) {
        // A null or empty collection gives an empty list without running a query.
        return entityIds == null || entityIds.isEmpty() ? List.of() : find(env(environmentId).and("entityId").in(entityIds));
    }

    @Override
    public PagedResult<AuthzEntity> findPage(String environmentId, AuthzEntityFilter filter, Pageable pageable) {
        Criteria criteria = filtered(environmentId, filter);
        // total counts every match of the criteria, not just this page; the page itself is sorted
        // by _id so skipping stays stable between calls.
        long total = mongo.count(new Query(criteria), AuthzEntityMongo.class);
        Query page = new Query(criteria).with(Sort.by("_id")).skip(pageable.skip()).limit(pageable.perPage());
        return new PagedResult<>(toDomain(mongo.find(page, AuthzEntityMongo.class)), total, pageable.page(), pageable.perPage());
    }

    @Override
    public List<AuthzEntity> findAfterEntityId(String environmentId, AuthzEntityFilter filter, String afterEntityId, int limit) {
        Criteria criteria = filtered(environmentId, filter);
        // A null cursor starts at the first entity. Otherwise only entityIds strictly after it are
        // read, in entityId order, so the last id of one batch is the cursor for the next.
        if (afterEntityId != null) {
            criteria = new Criteria().andOperator(criteria, Criteria.where("entityId").gt(afterEntityId));
        }
        return toDomain(mongo.find(new Query(criteria).with(Sort.by("entityId")).limit(limit), AuthzEntityMongo.class));
    }

    @Override
    public long deleteByEntityIds(String environmentId, Collection<String> entityIds) {
        if (entityIds == null || entityIds.isEmpty()) {
            return 0;
        }
        // Returns the number of documents removed; an empty collection returns 0 without a query.
        return mongo.remove(new Query(env(environmentId).and("entityId").in(entityIds)), AuthzEntityMongo.class).getDeletedCount();
    }

    @Override
    public boolean deleteById(String environmentId, String id) {
        // True when at least one document matched both the environment and the id.
        return mongo.remove(new Query(env(environmentId).and("_id").is(id)), AuthzEntityMongo.class).getDeletedCount() > 0;
    }

    @Override
    public boolean deleteByEntityId(String environmentId, String entityId) {
        return mongo.remove(new Query(env(environmentId).and("entityId").is(entityId)), AuthzEntityMongo.class).getDeletedCount() > 0;
    }

    private static Criteria env(String environmentId) {
        return Criteria.where("environmentId").is(environmentId);
    }

    /** The same conditions as the JDBC filter: kind, source, active, ids, prefixes, actions and an id fragment. */
    private static Criteria filtered(String environmentId, AuthzEntityFilter filter) {
        // A null filter leaves only the environment condition.
        AuthzEntityFilter f = filter == null ? AuthzEntityFilter.none() : filter;
        List<Criteria> all = new ArrayList<>(List.of(env(environmentId)));
        if (f.kind() != null) {
            all.add(Criteria.where("kind").is(f.kind()));
        }
        if (f.source() != null) {
            all.add(Criteria.where("source").is(f.source()));
        }
        if (f.active() != null) {
            // true keeps missing or null values as active, matching findAllActive; false needs an
            // explicit false.
            all.add(f.active() ? Criteria.where("active").ne(false) : Criteria.where("active").is(false));
        }
        if (f.entityIds() != null && !f.entityIds().isEmpty()) {
            all.add(Criteria.where("entityId").in(f.entityIds()));
        }
        if (f.entityIdPrefix() != null) {
            all.add(Criteria.where("entityId").regex("^" + Pattern.quote(f.entityIdPrefix())));
        }
        if (f.excludeEntityIdPrefix() != null) {
            // not().regex excludes every entityId that starts with the quoted prefix.
            all.add(Criteria.where("entityId").not().regex("^" + Pattern.quote(f.excludeEntityIdPrefix())));
        }
        if (f.action() != null) {
            // This matches an entityType equal to Action or ending in ::Action, such as
            // "App::Action", but not "MyAction". norOperator gives the opposite set when the
            // filter is false.
            Criteria action = Criteria.where("entityType").regex("(^|::)Action$");
            all.add(f.action() ? action : new Criteria().norOperator(action));
        }
        if (f.entityIdContains() != null) {
            // The fragment is quoted and matched case-insensitively anywhere in the entityId:
            // "Read" finds "policy.read-docs".
            all.add(Criteria.where("entityId").regex(Pattern.quote(f.entityIdContains()), "i"));
        }
        // All conditions, always including the environment one, are joined with $and.
        return new Criteria().andOperator(all.toArray(Criteria[]::new));
    }

    private List<AuthzEntity> find(Criteria criteria) {
        return toDomain(mongo.find(new Query(criteria).with(Sort.by("_id")), AuthzEntityMongo.class));
    }

    private static List<AuthzEntity> toDomain(List<AuthzEntityMongo> docs) {
        return docs.stream().map(AuthzEntityDocumentMapper::toDomain).toList();
    }
}
