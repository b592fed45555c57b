/*
 * An immutable schema document whose targets are normalised when it is constructed.
 */
package com.mineza.gamma.authorization.core.schema.model;

import java.time.Instant;
import java.util.Set;

/**
 * A schema document: the entity types and actions policies may use.
 *
 * @param targets the {@code targetPdpId@tag} PDP gateways it is placed on; each gateway holds one document
 */
public record AuthzSchema(String id, String name, String text, String environmentId, Set<String> targets, Instant createdAt, Instant updatedAt) {
    public AuthzSchema {
        // Null becomes an empty set and any other set is copied unmodifiable, so targets() is
        // never null and later changes to the caller's set do not show.
        targets = targets == null ? Set.of() : Set.copyOf(targets);
    }

    public AuthzSchema withTargets(Set<String> targets) {
        return new AuthzSchema(id, name, text, environmentId, targets, createdAt, updatedAt);
    }
}
