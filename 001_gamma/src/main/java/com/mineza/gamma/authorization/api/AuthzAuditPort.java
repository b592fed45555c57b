package com.mineza.gamma.authorization.api;

/** Writes audit records of authorization changes to the host's audit log. */
public interface AuthzAuditPort {
    void record(AuthzAuditEntry entry);
}
