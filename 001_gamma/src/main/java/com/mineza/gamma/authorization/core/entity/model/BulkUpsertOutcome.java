package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.domain.AuthzEntity;

import java.util.List;
import java.util.Set;

/**
 * Outcome of a bulk upsert: what was written, what was skipped, what was left
 * unchanged, and which entities were reactivated.
 */
public record BulkUpsertOutcome(
    List<AuthzUpsertResult> written,
    List<SkippedUpsert> skipped,
    List<AuthzEntity> unchanged,
    Set<String> reactivatedEntityIds
) {
    public BulkUpsertOutcome {
        // Defensive copies: a record must not alias caller-owned mutable lists.
        written = written == null ? List.of() : List.copyOf(written);
        // A null component becomes empty. copyOf also throws on a null element in any of them.
        skipped = skipped == null ? List.of() : List.copyOf(skipped);
        unchanged = unchanged == null ? List.of() : List.copyOf(unchanged);
        // Set.copyOf collapses repeated ids, so each reactivated id appears once.
        reactivatedEntityIds = reactivatedEntityIds == null ? Set.of() : Set.copyOf(reactivatedEntityIds);
    }

    /**
     * storedType is nullable, and the two-argument form always leaves it null.
     */
    public record SkippedUpsert(String entityId, String ownerSource, String storedType) {
        /** Skip without a stored type. */
        public SkippedUpsert(String entityId, String ownerSource) {
            this(entityId, ownerSource, null);
        }
    }
}
