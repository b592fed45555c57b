/*
 * Stores authorization policies as AuthzPolicyMongo documents, converting both ways through
 * AuthzPolicyDocumentMapper. Every query is scoped by environmentId and sorted by _id. The private
 * find helper serves the plain lookups, while findPage adds optional kind and status filters and
 * skip/limit paging. A unique index on environmentId and entityId is ensured after construction.
 */
package com.mineza.gamma.authorization.infra.repository.policy;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.service.AuthzPolicyFilter;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@AllArgsConstructor
public class MongoAuthzPolicyRepository implements AuthzPolicyRepository {

    private final MongoOperations mongo;

    @PostConstruct
    void ensureIndexes() {
        // Spring calls this after construction when the class is a managed bean, and the index is
        // created only if absent. Because it is unique, MongoDB refuses a second policy with the
        // same entityId in one environment.
        mongo.indexOps(AuthzPolicyMongo.class)
            .ensureIndex(new Index().on("environmentId", Sort.Direction.ASC).on("entityId", Sort.Direction.ASC).unique().named("e1ei1"));
    }

    @Override
    public AuthzPolicy save(AuthzPolicy policy) {
        // Replaces the document with the same _id or inserts it. A clash on the unique index
        // surfaces as an exception from MongoDB.
        mongo.save(AuthzPolicyDocumentMapper.toDocument(policy));
        return policy;
    }

    @Override
    public Optional<AuthzPolicy> findById(String environmentId, String id) {
        // _id is unique, so at most one document matches and findFirst only unwraps it.
        return find(Criteria.where("_id").is(id).and("environmentId").is(environmentId)).stream().findFirst();
    }

    @Override
    public List<AuthzPolicy> findAll(String environmentId) {
        return find(Criteria.where("environmentId").is(environmentId));
    }

    @Override
    public List<AuthzPolicy> findByKind(String environmentId, AuthzPolicyKind kind) {
        return find(Criteria.where("environmentId").is(environmentId).and("kind").is(kind));
    }

    @Override
    public List<AuthzPolicy> findByEntityId(String environmentId, String entityId) {
        return find(Criteria.where("environmentId").is(environmentId).and("entityId").is(entityId));
    }

    @Override
    public List<AuthzPolicy> findByTarget(String environmentId, String target) {
        // On an array field, equality matches documents whose targets contain the value, so target
        // "x" finds a policy whose targets are {x, y}.
        return find(Criteria.where("environmentId").is(environmentId).and("targets").is(target));
    }

    @Override
    public boolean deleteById(String environmentId, String id) {
        return mongo.remove(new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId)), AuthzPolicyMongo.class).getDeletedCount() > 0;
    }

    @Override
    public PagedResult<AuthzPolicy> findPage(String environmentId, AuthzPolicyFilter filter, Pageable pageable) {
        Criteria criteria = Criteria.where("environmentId").is(environmentId);
        // A null filter or a null field in it leaves that condition out; a filter with only kind
        // set gives environmentId plus kind.
        if (filter != null && filter.kind() != null) {
            criteria = criteria.and("kind").is(filter.kind());
        }
        if (filter != null && filter.status() != null) {
            criteria = criteria.and("status").is(filter.status());
        }
        // The total counts the whole filtered set, not just the returned page.
        long total = mongo.count(new Query(criteria), AuthzPolicyMongo.class);
        // Page 3 at 25 per page skips 50 documents and returns up to 25, and the _id sort keeps
        // page boundaries fixed between requests.
        Query page = new Query(criteria).with(Sort.by("_id")).skip(pageable.skip()).limit(pageable.perPage());
        List<AuthzPolicy> data = mongo.find(page, AuthzPolicyMongo.class).stream().map(AuthzPolicyDocumentMapper::toDomain).toList();
        // The requested page and perPage are echoed back, even past the last page, where data
        // comes back empty.
        return new PagedResult<>(data, total, pageable.page(), pageable.perPage());
    }

    /**
     * Shared by the non-paged finders: it maps every match, sorted by _id, with no limit.
     */
    private List<AuthzPolicy> find(Criteria criteria) {
        return mongo.find(new Query(criteria).with(Sort.by("_id")), AuthzPolicyMongo.class).stream().map(AuthzPolicyDocumentMapper::toDomain).toList();
    }
}
