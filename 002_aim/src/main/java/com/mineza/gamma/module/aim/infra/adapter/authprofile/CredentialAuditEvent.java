package com.mineza.gamma.module.aim.infra.adapter.authprofile;

import io.gravitee.apim.core.audit.model.event.AuditEvent;

/**
 * Audit event vocabulary of the auth-profile module.
 */
public enum CredentialAuditEvent implements AuditEvent {
    /**
     * Each constant is passed as the audit event by CredentialAuditAdapter.
     */
    CREDENTIAL_CREATED,
    CREDENTIAL_UPDATED,
    CREDENTIAL_ROTATED,
    CREDENTIAL_DELETED,
    CREDENTIAL_OWNER_CHANGED,
}
