package com.mineza.gamma.authorization.api;

import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;

import org.jspecify.annotations.Nullable;

/** Audit events of SCIM sync and purge runs: start, cancel request and each final status. */
public enum AuthzScimSyncRunAuditEvent {
    SCIM_SYNC_STARTED,
    SCIM_SYNC_CANCEL_REQUESTED,
    SCIM_SYNC_SUCCEEDED,
    SCIM_SYNC_FAILED,
    SCIM_SYNC_TIMED_OUT,
    SCIM_SYNC_CANCELED,
    SCIM_PURGE_STARTED,
    SCIM_PURGE_CANCEL_REQUESTED,
    SCIM_PURGE_SUCCEEDED,
    SCIM_PURGE_FAILED,
    SCIM_PURGE_TIMED_OUT,
    SCIM_PURGE_CANCELED;

    public static AuthzScimSyncRunAuditEvent startedOf(ScimRunKind kind) {
        return valueOf("SCIM_" + kind.name() + "_STARTED");
    }

    public static AuthzScimSyncRunAuditEvent cancelRequestedOf(ScimRunKind kind) {
        return valueOf("SCIM_" + kind.name() + "_CANCEL_REQUESTED");
    }

    /** The event of a final status, or null while the run is still running. */
    public static @Nullable AuthzScimSyncRunAuditEvent terminalOf(ScimRunKind kind, ScimSyncStatus status) {
        String suffix = switch (status) {
            case RUNNING -> null;
            case SUCCESS -> "SUCCEEDED";
            case FAILED -> "FAILED";
            case TIMEOUT -> "TIMED_OUT";
            case CANCELED -> "CANCELED";
        };
        return suffix == null ? null : valueOf("SCIM_" + kind.name() + "_" + suffix);
    }
}
