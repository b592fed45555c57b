package com.mineza.gamma.authorization.api;

/**
 * One audit record: who did it, what happened to which object, and the object before and after.
 *
 * @param event         the event name, e.g. {@code AUTHZ_ENTITY_CREATED}
 * @param referenceType the kind of object changed (entity, policy, pdp, schema, ...)
 */
public record AuthzAuditEntry(
    AuthzCallerContext caller,
    String event,
    String referenceType,
    String referenceId,
    Object before,
    Object after
) {
    public static AuthzAuditEntry of(AuthzCallerContext caller, String event, String referenceType, String referenceId, Object before, Object after) {
        return new AuthzAuditEntry(caller, event, referenceType, referenceId, before, after);
    }

    public static AuthzAuditEntry scimConnection(
        AuthzCallerContext caller,
        AuthzScimConnectionAuditEvent event,
        String connectionId,
        Object before,
        Object after
    ) {
        return of(caller, event.name(), "SCIM_CONNECTION", connectionId, before, after);
    }

    public static AuthzAuditEntry scimSyncRun(
        AuthzCallerContext caller,
        AuthzScimSyncRunAuditEvent event,
        String runId,
        Object before,
        Object after
    ) {
        return of(caller, event.name(), "SCIM_SYNC_RUN", runId, before, after);
    }
}
