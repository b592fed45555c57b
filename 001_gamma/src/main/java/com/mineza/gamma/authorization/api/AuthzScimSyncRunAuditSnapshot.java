package com.mineza.gamma.authorization.api;

import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;

import java.time.Instant;

/** What the audit log keeps of a SCIM sync or purge run: its state and counts, not its entries. */
public record AuthzScimSyncRunAuditSnapshot(
    String id,
    String connectionId,
    ScimRunKind kind,
    ScimSyncStatus status,
    String triggeredBy,
    Instant startedAt,
    Instant finishedAt,
    String error,
    long processed,
    long created,
    long updated,
    long deactivated,
    long deleted
) {
    public static AuthzScimSyncRunAuditSnapshot of(ScimSyncRun r) {
        return new AuthzScimSyncRunAuditSnapshot(
            r.id(), r.connectionId(), r.kind(), r.status(), r.triggeredBy(), r.startedAt(), r.finishedAt(), r.error(),
            r.processed(), r.created(), r.updated(), r.deactivated(), r.deleted()
        );
    }
}
