package com.mineza.gamma.authorization.api;

/** Audit events of SCIM connections. */
public enum AuthzScimConnectionAuditEvent {
    SCIM_CONNECTION_CREATED,
    SCIM_CONNECTION_UPDATED,
    SCIM_CONNECTION_DELETED,
    SCIM_CONNECTION_TESTED,
    SCIM_CONNECTION_CAPABILITIES_REFRESHED,
}
