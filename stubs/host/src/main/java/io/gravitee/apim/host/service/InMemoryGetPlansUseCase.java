// Stand-in for the host's plan read: the stored plan when it belongs to the given API.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.use_case.GetPlansUseCase;
import org.springframework.stereotype.Component;

@Component
public class InMemoryGetPlansUseCase implements GetPlansUseCase {

    private final PlanCrudService planCrudService;

    public InMemoryGetPlansUseCase(PlanCrudService planCrudService) {
        this.planCrudService = planCrudService;
    }

    @Override
    public Output execute(Input input) {
        return new Output(planCrudService.findByPlanIdAndReferenceIdAndReferenceType(input.planId(), input.referenceId(), input.referenceType().name()));
    }
}
