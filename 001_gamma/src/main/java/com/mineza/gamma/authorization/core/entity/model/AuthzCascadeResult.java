package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.api.AuthzValidators;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * Outcome of a cascade-delete: the ids of the deleted entities and the ids of
 * the entities that were detached.
 */
public record AuthzCascadeResult(@NotNull List<String> deletedEntityIds, @NotNull List<String> detachedEntityIds) {
    public AuthzCascadeResult {
        AuthzValidators.validateCtor(AuthzCascadeResult.class, deletedEntityIds, detachedEntityIds);
        // Copies are made after validation. List.copyOf also throws on a null element, so neither
        // list may hold a null id.
        deletedEntityIds = List.copyOf(deletedEntityIds);
        detachedEntityIds = List.copyOf(detachedEntityIds);
    }

    /**
     * Counts both lists, e.g. 3 deleted and 2 detached give 5.
     */
    public int totalAffected() {
        return deletedEntityIds.size() + detachedEntityIds.size();
    }
}
