/*
 * Stores PDPs as AuthzPdpMongo documents through MongoOperations, converting field by field in
 * both directions. Reads and deletes match both _id and environmentId, so a PDP is reachable only
 * within its own environment.
 */
package com.mineza.gamma.authorization.infra.repository.pdp;

import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@AllArgsConstructor
public class MongoAuthzPdpRepository implements AuthzPdpRepository {

    private final MongoOperations mongo;

    @Override
    public AuthzPdp save(AuthzPdp p) {
        // MongoOperations.save replaces the whole document with the same _id or inserts it, so
        // every field, createdAt included, is written each time.
        mongo.save(new AuthzPdpMongo(p.id(), p.name(), p.targetPdpId(), p.tag(), p.environmentId(), p.status(), p.createdAt(), p.updatedAt()));
        return p;
    }

    @Override
    public Optional<AuthzPdp> findById(String environmentId, String id) {
        return Optional.ofNullable(mongo.findOne(new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId)), AuthzPdpMongo.class))
            .map(MongoAuthzPdpRepository::toDomain);
    }

    @Override
    public List<AuthzPdp> findAll(String environmentId) {
        // Sorted by createdAt and then _id, which matches the order the JDBC store uses.
        return mongo.find(new Query(Criteria.where("environmentId").is(environmentId)).with(Sort.by("createdAt", "_id")), AuthzPdpMongo.class)
            .stream().map(MongoAuthzPdpRepository::toDomain).toList();
    }

    @Override
    public boolean deleteById(String environmentId, String id) {
        // True only when a document was actually removed.
        return mongo.remove(new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId)), AuthzPdpMongo.class).getDeletedCount() > 0;
    }

    private static AuthzPdp toDomain(AuthzPdpMongo d) {
        return new AuthzPdp(d.id(), d.name(), d.targetPdpId(), d.tag(), d.environmentId(), d.status(), d.createdAt(), d.updatedAt());
    }
}
