// Stand-in for the host's plan creation: builds the plan for the API and stores it.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import java.time.ZonedDateTime;
import java.util.UUID;
import org.springframework.stereotype.Component;

@Component
public class InMemoryCreatePlanUseCase implements CreatePlanUseCase {

    private final InMemoryApiRepository apiRepository;
    private final PlanCrudService planCrudService;
    private final FlowCrudService flowCrudService;

    public InMemoryCreatePlanUseCase(InMemoryApiRepository apiRepository, PlanCrudService planCrudService, FlowCrudService flowCrudService) {
        this.apiRepository = apiRepository;
        this.planCrudService = planCrudService;
        this.flowCrudService = flowCrudService;
    }

    @Override
    public Output execute(Input input) {
        var stored = apiRepository.findById(input.apiId()).orElseThrow(() -> new NotFoundDomainException("API " + input.apiId() + " not found"));
        Api api = Api.builder().id(stored.getId()).environmentId(stored.getEnvironmentId()).name(stored.getName()).build();
        Plan plan = input.planFactory().apply(api);
        String id = plan.getPlanDefinitionHttpV4() != null && plan.getPlanDefinitionHttpV4().getId() != null
            ? plan.getPlanDefinitionHttpV4().getId()
            : UUID.randomUUID().toString();
        Plan created = planCrudService.create(plan.toBuilder().id(id).apiId(api.getId()).createdAt(ZonedDateTime.now()).build());
        if (input.flowsFactory() != null) {
            flowCrudService.savePlanFlows(created.getId(), input.flowsFactory().apply(api));
        }
        return new Output(created.getId(), created);
    }
}
