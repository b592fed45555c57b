// Stand-in for the host's type: what every kind of plan has in common.
package io.gravitee.rest.api.model.v4.plan;

public interface GenericPlanEntity {
    io.gravitee.definition.model.v4.plan.PlanStatus getPlanStatus();

    enum ReferenceType {
        API,
        API_PRODUCT,
    }
}
