// Stand-in for the host's plan operations: changes the status of a stored plan, or deletes it with its flows.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.use_case.PlanOperationsUseCase;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPlanOperationsUseCase implements PlanOperationsUseCase {

    private final PlanCrudService plans;
    private final FlowCrudService flows;

    public InMemoryPlanOperationsUseCase(PlanCrudService plans, FlowCrudService flows) {
        this.plans = plans;
        this.flows = flows;
    }

    @Override
    public Output execute(Input input) {
        var plan = plans
            .findByPlanIdAndReferenceIdAndReferenceType(input.planId(), input.referenceId(), input.referenceType().name())
            .orElseThrow(() -> new NotFoundDomainException("Plan " + input.planId() + " not found", input.planId()));
        if (input.operation() == Operation.DELETE) {
            plans.delete(plan.getId());
            flows.savePlanFlows(plan.getId(), List.of());
            return new Output(null);
        }
        var status = input.operation() == Operation.PUBLISH ? PlanStatus.PUBLISHED : PlanStatus.CLOSED;
        var definition = plan.getPlanDefinitionHttpV4().toBuilder().status(status).build();
        plans.delete(plan.getId());
        return new Output(plans.create(plan.toBuilder().planDefinitionHttpV4(definition).build()));
    }
}
