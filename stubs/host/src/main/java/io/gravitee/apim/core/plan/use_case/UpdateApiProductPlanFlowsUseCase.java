// Stand-in for the host's type: replaces the flows (and optionally the name) of plans of an API product.
package io.gravitee.apim.core.plan.use_case;

import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import java.util.List;

public interface UpdateApiProductPlanFlowsUseCase {
    /** A null name leaves the plan's name unchanged. */
    record PlanFlows(String planId, String name, List<Flow> flows) {}

    record Input(String apiProductId, List<PlanFlows> plans, AuditInfo auditInfo) {}

    record Output(List<GenericPlanEntity> updated) {}

    Output execute(Input input);
}
