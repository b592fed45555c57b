// Stand-in for the host's type: an audit event of a membership.
package io.gravitee.apim.core.audit.model.event;

public enum MembershipAuditEvent implements AuditEvent {
    MEMBERSHIP_CREATED,
    MEMBERSHIP_UPDATED,
    MEMBERSHIP_DELETED,
}
