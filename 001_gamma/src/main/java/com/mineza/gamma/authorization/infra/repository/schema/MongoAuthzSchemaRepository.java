/*
 * Stores authorization schemas in MongoDB by turning each domain object into an AuthzSchemaMongo
 * record and back. Lookups and deletes filter on both id and environmentId, so a schema is
 * reachable only inside its own environment. An index on environmentId is set up after
 * construction to serve these environment-scoped queries.
 */
package com.mineza.gamma.authorization.infra.repository.schema;

import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * MongoDB implementation of {@link AuthzSchemaRepository}. Target types are embedded in the
 * document (no child collection).
 */
@AllArgsConstructor
public class MongoAuthzSchemaRepository implements AuthzSchemaRepository {

  private final MongoOperations mongo;

  @PostConstruct
  void ensureIndexes() {
    // Ascending index named e1; ensureIndex keeps a matching existing index, so repeated startups
    // do not duplicate it.
    mongo.indexOps(AuthzSchemaMongo.class).ensureIndex(new Index().on("environmentId", Sort.Direction.ASC).named("e1"));
  }

  @Override
  public AuthzSchema save(AuthzSchema schema) {
    // save upserts by _id, so saving an existing id replaces the whole stored document instead of
    // merging fields.
    mongo.save(new AuthzSchemaMongo(
        schema.id(),
        schema.name(),
        schema.text(),
        schema.environmentId(),
        schema.targets(),
        schema.createdAt(),
        schema.updatedAt()));
    // Returns the input object unchanged; nothing is read back from the store.
    return schema;
  }

  @Override
  public Optional<AuthzSchema> findById(String environmentId, String id) {
    Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
    // findOne gives null when nothing matches in this environment, which becomes an empty
    // Optional.
    return Optional.ofNullable(mongo.findOne(query, AuthzSchemaMongo.class)).map(MongoAuthzSchemaRepository::toDomain);
  }

  @Override
  public List<AuthzSchema> findAll(String environmentId) {
    return mongo
        .find(new Query(Criteria.where("environmentId").is(environmentId)), AuthzSchemaMongo.class)
        .stream()
        .map(MongoAuthzSchemaRepository::toDomain)
        .toList();
  }

  @Override
  public boolean deleteById(String environmentId, String id) {
    Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
    // True only if a document with this id existed in the given environment; a mismatched
    // environment deletes nothing and returns false.
    return mongo.remove(query, AuthzSchemaMongo.class).getDeletedCount() > 0;
  }

  /**
   * A document stored without targets maps to an empty set, so callers never receive null targets.
   */
  private static AuthzSchema toDomain(AuthzSchemaMongo doc) {
    return new AuthzSchema(
        doc.id(),
        doc.name(),
        doc.schemaText(),
        doc.environmentId(),
        doc.targets() == null ? Set.of() : doc.targets(),
        doc.createdAt(),
        doc.updatedAt());
  }
}
