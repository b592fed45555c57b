package com.mineza.gamma.authorization.core.scim.model;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of a SCIM resource import: the run plus what was seen while fetching resources.
 * All collections are copied into immutable ones.
 *
 * @param run             the run
 * @param seenEntityIds   SCIM ids of the resources seen
 * @param inactiveEntityIds SCIM ids of the resources that arrived as inactive
 * @param coveredEntityTypes entity types covered by the import
 * @param syncedUpTo      the {@code meta.lastModified} watermark reached, or null if none
 * @param lastModifiedFrozen whether the {@code meta.lastModified} watermark could not advance
 * @param groupIdsByUserScimId group SCIM ids declared per user, keyed by the user's SCIM id;
 *                        empty when null is given
 * @param writtenUserEntityIds the user entity ids already written
 * @param truncated       whether the stream stopped short of its end
 */
public record ScimImportResult(
        ScimSyncRun run,
        Set<String> seenEntityIds,
        Set<String> inactiveEntityIds,
        Set<String> coveredEntityTypes,
        @Nullable Instant syncedUpTo,
        boolean lastModifiedFrozen,
        Map<String, Set<String>> groupIdsByUserScimId,
        Set<String> writtenUserEntityIds,
        boolean truncated) {

    /**
     * Set.copyOf throws on a null set or a null element. Only the group map is allowed to be null.
     * Map.copyOf is shallow, so the inner group sets are kept as given.
     */
    public ScimImportResult {
        seenEntityIds = Set.copyOf(seenEntityIds);
        inactiveEntityIds = Set.copyOf(inactiveEntityIds);
        coveredEntityTypes = Set.copyOf(coveredEntityTypes);
        groupIdsByUserScimId = groupIdsByUserScimId == null ? Map.of() : Map.copyOf(groupIdsByUserScimId);
        writtenUserEntityIds = Set.copyOf(writtenUserEntityIds);
    }

    /** The same result with {@code run} replaced. */
    public ScimImportResult withRun(ScimSyncRun newRun) {
        // The components are already immutable copies, so the constructor's copyOf calls run again
        // on immutable input.
        return new ScimImportResult(
                newRun,
                seenEntityIds,
                inactiveEntityIds,
                coveredEntityTypes,
                syncedUpTo,
                lastModifiedFrozen,
                groupIdsByUserScimId,
                writtenUserEntityIds,
                truncated);
    }
}
