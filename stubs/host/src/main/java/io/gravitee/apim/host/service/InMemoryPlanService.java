// Stand-in for the host's plan service: publishing sets the stored plan's status to PUBLISHED.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.PlanService;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPlanService implements PlanService {

    private final PlanCrudService planCrudService;

    public InMemoryPlanService(PlanCrudService planCrudService) {
        this.planCrudService = planCrudService;
    }

    @Override
    public void publish(ExecutionContext executionContext, String planId) {
        // Publishes a plan whatever its status; the host's plan service refuses a plan that is
        // already published or closed.
        Plan plan = planCrudService.getById(planId);
        if (plan.getPlanDefinitionHttpV4() != null) {
            plan.getPlanDefinitionHttpV4().setStatus(PlanStatus.PUBLISHED);
        }
        planCrudService.create(plan);
    }

    @Override
    public void delete(ExecutionContext executionContext, String planId) {
        planCrudService.delete(planId);
    }
}
