/*
 * An immutable policy snapshot. Use cases change a policy by building a new record with the
 * altered fields.
 */
package com.mineza.gamma.authorization.core.policy.model;

import java.time.Instant;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A policy text with its identity and deployment state.
 *
 * @param entityId the {@code policy.<slug>} id it answers to, frozen at creation
 * @param targets  the {@code targetPdpId@tag} scopes it is deployed to
 */
public record AuthzPolicy(
    String id,
    String name,
    AuthzPolicyKind kind,
    @Nullable AuthzPolicyType policyType,
    String entityId,
    String policyText,
    AuthzPolicyStatus status,
    String environmentId,
    Instant createdAt,
    Instant updatedAt,
    Set<String> targets
) {
    public AuthzPolicy {
        // A null targets set becomes empty, and any other set is copied into an unmodifiable set;
        // Set.copyOf throws on a null element.
        targets = targets == null ? Set.of() : Set.copyOf(targets);
    }
}
