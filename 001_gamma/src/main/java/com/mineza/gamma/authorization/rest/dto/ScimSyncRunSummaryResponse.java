/*
 * Compact form of a sync run for listings. It keeps the identifiers, status, timestamps and
 * counters of the full run response but drops deadline, the skipped and changed entry lists and
 * the phases, and it replaces the warnings list with warningCount. Instants again map to epoch
 * milliseconds in both directions.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;

import java.time.Instant;

/**
 * total remains boxed and may be null, unlike the other counters.
 */
public record ScimSyncRunSummaryResponse(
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
    int warningCount,
    ScimSyncMode mode,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
        JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    Instant since,
    ScimRunKind kind,
    long deleted
) {}
