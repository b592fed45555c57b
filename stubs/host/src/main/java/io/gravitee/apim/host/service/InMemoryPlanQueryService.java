// Stand-in for the host's plan queries, on the in-memory plan store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import java.util.Comparator;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPlanQueryService implements PlanQueryService {

    private final PlanCrudService planCrudService;

    public InMemoryPlanQueryService(PlanCrudService planCrudService) {
        this.planCrudService = planCrudService;
    }

    @Override
    public List<Plan> findAllByApiId(String apiId) {
        return planCrudService.findByApiId(apiId).stream().sorted(Comparator.comparingInt(Plan::getOrder)).toList();
    }

    /** The plans of the given APIs; the APIs were found in those environments, so their plans belong there too. */
    @Override
    public List<Plan> findAllByApiIds(java.util.Set<String> apiIds, java.util.Set<String> environmentIds) {
        return apiIds.stream().flatMap(apiId -> findAllByApiId(apiId).stream()).toList();
    }
}
