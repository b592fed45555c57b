/*
 * Mongo document form of an authorization schema, holding its text, owning environment, targets
 * and timestamps.
 */
package com.mineza.gamma.authorization.infra.repository.schema;

import java.time.Instant;
import java.util.Set;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection name is the management.mongodb.prefix property followed by authz_schemas.
 */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}authz_schemas")
public record AuthzSchemaMongo(
    @Id String id, String name, String schemaText, String environmentId, Set<String> targets, Instant createdAt, Instant updatedAt) {}
