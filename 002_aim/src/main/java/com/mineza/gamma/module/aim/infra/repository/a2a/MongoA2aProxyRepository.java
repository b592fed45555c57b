/*
 * Implements the same gamma A2A proxy record contract on MongoDB through MongoOperations, storing
 * A2aProxyMongo documents and converting them with A2aProxyDocumentMapper. Every lookup, update
 * and delete matches both _id and environmentId, so documents of another environment act as
 * absent. ensureIndexes runs once after construction and adds indexes on environmentId and
 * entityId. upstreamAuth is stored directly as a map field, with no JSON text step.
 */
package com.mineza.gamma.module.aim.infra.repository.a2a;

import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.a2a.document.A2aProxyDocumentMapper;
import com.mineza.gamma.module.aim.infra.repository.a2a.document.A2aProxyMongo;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

@AllArgsConstructor
public class MongoA2aProxyRepository implements GammaA2aProxyRepository {

    private final MongoOperations mongoOperations;

    @PostConstruct
    void ensureIndexes() {
        IndexOperations indexOps = mongoOperations.indexOps(A2aProxyMongo.class);
        // Both indexes are named and non-unique, so they speed up the environment and entity
        // lookups without enforcing uniqueness of entity ids.
        indexOps.ensureIndex(new Index().on("environmentId", Sort.Direction.ASC).named("aim_a2a_proxies_envId_idx"));
        indexOps.ensureIndex(new Index().on("entityId", Sort.Direction.ASC).named("aim_a2a_proxies_entityId_idx"));
    }

    @Override
    public A2aProxyGammaRecord save(
        CreateA2aProxyCommand command,
        String apiId,
        String entityId,
        String environmentId,
        String organizationId,
        String userId,
        Instant now
    ) {
        A2aProxyMongo doc = A2aProxyDocumentMapper.toDocument(apiId, command, entityId, environmentId, organizationId, userId, now);
        // insert fails on an existing _id instead of replacing it, and that failure is not
        // translated here.
        A2aProxyMongo saved = mongoOperations.insert(doc);
        return A2aProxyDocumentMapper.toGammaRecord(saved);
    }

    @Override
    public Optional<A2aProxyGammaRecord> findById(String id, String environmentId) {
        Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
        // findOne returns null when nothing matches, which becomes an empty Optional.
        return Optional.ofNullable(mongoOperations.findOne(query, A2aProxyMongo.class)).map(A2aProxyDocumentMapper::toGammaRecord);
    }

    @Override
    public List<A2aProxyGammaRecord> findByIds(Collection<String> ids, String environmentId) {
        // An empty collection returns at once without querying.
        if (ids.isEmpty()) {
            return List.of();
        }
        Query query = new Query(Criteria.where("_id").in(ids).and("environmentId").is(environmentId));
        // Results follow the order the database returns, not the order of ids.
        return mongoOperations.find(query, A2aProxyMongo.class).stream().map(A2aProxyDocumentMapper::toGammaRecord).toList();
    }

    @Override
    public void deleteById(String id, String environmentId) {
        Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
        // Removing an id that does not exist in this environment deletes nothing and raises
        // nothing.
        mongoOperations.remove(query, A2aProxyMongo.class);
    }

    @Override
    public boolean existsByEntityId(String entityId, String environmentId) {
        Query query = new Query(Criteria.where("environmentId").is(environmentId).and("entityId").is(entityId));
        // Returns true as soon as one document has the entity id in this environment.
        return mongoOperations.exists(query, A2aProxyMongo.class);
    }

    @Override
    public A2aProxyGammaRecord duplicate(
        String sourceApiId,
        String newApiId,
        String newEntityId,
        String newContextPath,
        String environmentId,
        String organizationId,
        String primaryOwnerUserId,
        Instant now
    ) {
        Query sourceQuery = new Query(Criteria.where("_id").is(sourceApiId).and("environmentId").is(environmentId));
        // The source is read and the clone inserted in two separate calls; a missing source fails
        // before anything is written.
        A2aProxyMongo source = Optional.ofNullable(mongoOperations.findOne(sourceQuery, A2aProxyMongo.class)).orElseThrow(() ->
            new A2aProxyNotFoundException(sourceApiId)
        );
        // The mapper builds the copy from the source with the new id, entity id, context path,
        // organization, owner and creation time.
        A2aProxyMongo clone = A2aProxyDocumentMapper.toDuplicateDocument(
            source,
            newApiId,
            newEntityId,
            newContextPath,
            organizationId,
            primaryOwnerUserId,
            now
        );
        try {
            return A2aProxyDocumentMapper.toGammaRecord(mongoOperations.insert(clone));
        } catch (DuplicateKeyException e) {
            // A clash on the new document's key is reported against the new id.
            throw new A2aProxyAlreadyExistsException(newApiId);
        }
    }

    @Override
    public void updateConnection(String id, String targetUrl, @Nullable Map<String, Object> upstreamAuth, String environmentId) {
        Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
        // Setting a null upstreamAuth stores null in that field.
        Update update = new Update().set("targetUrl", targetUrl).set("upstreamAuth", upstreamAuth);
        // updateFirst changes at most one document, and no match is a silent no-op.
        mongoOperations.updateFirst(query, update, A2aProxyMongo.class);
    }

    @Override
    public void updateFromImport(
        String id,
        String name,
        @Nullable String description,
        String contextPath,
        String targetUrl,
        @Nullable Map<String, Object> upstreamAuth,
        String environmentId
    ) {
        Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
        // Only the five imported fields are overwritten; ids, owner and creation time stay as
        // stored.
        Update update = new Update()
            .set("name", name)
            .set("description", description)
            .set("contextPath", contextPath)
            .set("targetUrl", targetUrl)
            .set("upstreamAuth", upstreamAuth);
        mongoOperations.updateFirst(query, update, A2aProxyMongo.class);
    }
}
