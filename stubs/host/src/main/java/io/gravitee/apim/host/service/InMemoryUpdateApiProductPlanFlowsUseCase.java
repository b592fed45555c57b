// Stand-in for the host's API product plan flow update: stores the new flows (and name) of each plan.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.use_case.UpdateApiProductPlanFlowsUseCase;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import org.springframework.stereotype.Component;

@Component
public class InMemoryUpdateApiProductPlanFlowsUseCase implements UpdateApiProductPlanFlowsUseCase {

    private final PlanCrudService plans;
    private final FlowCrudService flows;

    public InMemoryUpdateApiProductPlanFlowsUseCase(PlanCrudService plans, FlowCrudService flows) {
        this.plans = plans;
        this.flows = flows;
    }

    @Override
    public Output execute(Input input) {
        var updated = new ArrayList<GenericPlanEntity>();
        for (PlanFlows planFlows : input.plans()) {
            var plan = plans
                .findByPlanIdAndReferenceIdAndReferenceType(planFlows.planId(), input.apiProductId(), GenericPlanEntity.ReferenceType.API_PRODUCT.name())
                .orElseThrow(() -> new NotFoundDomainException("Plan " + planFlows.planId() + " not found", planFlows.planId()));
            var changed = plan.toBuilder().updatedAt(ZonedDateTime.now());
            if (planFlows.name() != null) {
                changed.name(planFlows.name()).planDefinitionHttpV4(plan.getPlanDefinitionHttpV4().toBuilder().name(planFlows.name()).build());
            }
            plans.delete(plan.getId());
            updated.add(plans.create(changed.build()));
            flows.savePlanFlows(plan.getId(), planFlows.flows());
        }
        return new Output(updated);
    }
}
