/*
 * Stored form of an authorization entity, kept in a MongoDB collection named by the configured
 * prefix followed by authz_entities.
 */
package com.mineza.gamma.authorization.infra.repository.entity;

import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * active is a boxed Boolean so that a document without the field reads as null, which the mapper
 * turns into the domain default.
 */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}authz_entities")
public record AuthzEntityMongo(
    @Id String id,
    String entityId,
    AuthzEntityKind kind,
    String entityType,
    Map<String, Object> attributes,
    List<EntityRef> parents,
    String source,
    String environmentId,
    Instant createdAt,
    Instant updatedAt,
    Set<String> targets,
    Boolean active
) {
}
