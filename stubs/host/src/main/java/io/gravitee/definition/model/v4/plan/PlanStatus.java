// Stand-in for the host's type: the status of a plan.
package io.gravitee.definition.model.v4.plan;

public enum PlanStatus {
    STAGING,
    PUBLISHED,
    DEPRECATED,
    CLOSED,
}
