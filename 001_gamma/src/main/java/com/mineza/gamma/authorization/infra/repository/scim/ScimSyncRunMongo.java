/*
 * Maps one synchronization run to a MongoDB document: status and timing, counters, skipped and
 * changed entries, warnings, and per-phase progress. Nested records hold the list elements, and
 * boxed fields can be null where a stored document lacks the value.
 */
package com.mineza.gamma.authorization.infra.repository.scim;

import java.time.Instant;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection name is resolved from the management.mongodb.prefix property, which is placed
 * directly before authz_scim_sync_runs.
 */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}authz_scim_sync_runs")
public record ScimSyncRunMongo(
    @Id String id,
    String environmentId,
    String connectionId,
    String source,
    String scope,
    String status,
    String triggeredBy,
    Instant startedAt,
    Instant finishedAt,
    Instant deadline,
    String error,
    Long total,
    long processed,
    long fetched,
    long created,
    long updated,
    Long unchanged,
    long skipped,
    long deactivated,
    long fellBackToId,
    long skippedTotal,
    List<SkippedUserMongo> skippedEntries,
    List<String> warnings,
    Boolean terminalAuditClaimed,
    Boolean cancelRequested,
    String mode,
    Instant since,
    Long changedTotal,
    List<ChangedEntityMongo> changedEntries,
    String kind,
    Long deleted,
    List<PhaseMongo> phases
) {
    @Id
    public String id() {return id;}

    /**
     * One element of skippedEntries.
     */
    public record SkippedUserMongo(String scimId, String entityId, String reason, String ownerSource) {
    }

    /**
     * One element of changedEntries.
     */
    public record ChangedEntityMongo(String entityId, String kind, String displayName, String reason) {
    }

    /**
     * Progress of one phase, stored as processed against total.
     */
    public record PhaseMongo(String kind, long total, long processed) {
    }
}
