/*
 * Describes one SCIM sync run as returned over REST: identifiers, status, timing, per-outcome
 * counters, and nested lists of skipped users, changed entities, warnings and per-entity-kind
 * phases. The record and its nested records hold no logic, so Jackson maps the components by name.
 * Each Instant is annotated to be written and read as a whole number of epoch milliseconds instead
 * of Jackson's default seconds-with-nanoseconds form, so an instant 1.5 seconds after the epoch
 * appears as 1500; a null Instant stays null.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.mineza.gamma.authorization.core.scim.model.ScimChangeReason;
import com.mineza.gamma.authorization.core.scim.model.ScimEntityKind;
import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSkipReason;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;

import java.time.Instant;
import java.util.List;

/**
 * total is the only boxed counter, so it alone can be written as null; every other count is a
 * primitive and always carries a number.
 */
public record ScimSyncRunResponse(
    String id,
    String connectionId,
    String source,
    ScimSyncScope scope,
    ScimSyncStatus status,
    String triggeredBy,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
        JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    Instant startedAt,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
        JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    Instant finishedAt,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
        JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    Instant deadline,
    String error,
    Long total,
    long processed,
    long fetched,
    long created,
    long updated,
    long unchanged,
    long skipped,
    long deactivated,
    long fellBackToId,
    long skippedTotal,
    List<SkippedUser> skippedEntries,
    List<String> warnings,
    boolean cancelRequested,
    ScimSyncMode mode,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
        JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    Instant since,
    long changedTotal,
    List<ChangedEntity> changedEntries,
    ScimRunKind kind,
    long deleted,
    List<SyncPhase> phases
) {

    /** Progress of one entity-type phase of a run. */
    public record SyncPhase(ScimEntityKind kind, long total, long processed) {}

    // One entry of changedEntries, pairing an entity id and kind with its display name and a
    // change reason.
    public record ChangedEntity(String entityId, ScimEntityKind kind, String displayName, ScimChangeReason reason) {}

    // One entry of skippedEntries; ownerSource is a plain string kept beside the skip reason.
    public record SkippedUser(String scimId, String entityId, ScimSkipReason reason, String ownerSource) {}
}
