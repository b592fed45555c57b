// Stand-in for the host's plan store: keeps the plans in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.exception.PlanNotFoundException;
import io.gravitee.apim.core.plan.model.Plan;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPlanCrudService implements PlanCrudService {

    private final Map<String, Plan> plans = new ConcurrentHashMap<>();

    @Override
    public Plan getById(String planId) {
        Plan plan = plans.get(planId);
        if (plan == null) {
            throw new PlanNotFoundException(planId);
        }
        return plan;
    }

    @Override
    public List<Plan> findByApiId(String apiId) {
        return plans.values().stream().filter(plan -> apiId.equals(plan.getApiId())).toList();
    }

    @Override
    public java.util.Optional<Plan> findByPlanIdAndReferenceIdAndReferenceType(String planId, String referenceId, String referenceType) {
        // This stub ignores referenceType and matches the plan on referenceId, or on its API id
        // when that is unset, while the host's store also matches the reference type.
        return java.util.Optional.ofNullable(plans.get(planId)).filter(plan -> referenceId.equals(plan.getReferenceId() != null ? plan.getReferenceId() : plan.getApiId()));
    }

    @Override
    public Plan create(Plan plan) {
        plans.put(plan.getId(), plan);
        return plan;
    }

    @Override
    public Plan update(Plan plan) {
        getById(plan.getId());
        plans.put(plan.getId(), plan);
        return plan;
    }

    @Override
    public void delete(String planId) {
        getById(planId);
        plans.remove(planId);
    }
}
