// Stand-in for the host's type: an audit event of a plan.
package io.gravitee.apim.core.audit.model.event;

public enum PlanAuditEvent implements AuditEvent {
    PLAN_CREATED,
    PLAN_UPDATED,
    PLAN_DELETED,
    PLAN_PUBLISHED,
    PLAN_CLOSED,
}
