/*
 * Builds the plan list of an LLM proxy from the plans of the API with that id and their v4 flows.
 * Flows for all plans come from a single call keyed by plan id, and each plan is then passed to
 * LlmProxyPlanAdapter with its own flow list.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPlanQueryPort;
import com.mineza.gamma.module.aim.infra.adapter.llm.LlmProxyPlanAdapter;

import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.definition.model.v4.flow.Flow;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class PlanQueryServiceProvider implements LlmProxyPlanQueryPort {

    private final PlanQueryService planQueryService;
    private final FlowCrudService flowCrudService;
    private final ObjectMapper objectMapper;

    @Override
    public List<LlmProxyPlan> findAllByLlmProxyId(String llmProxyId, String environmentId) {
        List<Plan> plans = planQueryService.findAllByApiId(llmProxyId);
        // One batch lookup for the whole set of plan ids replaces a query per plan.
        Map<String, List<Flow>> flowsByPlanId = flowCrudService.getPlanV4Flows(
            plans.stream().map(Plan::getId).collect(Collectors.toSet())
        );
        return plans
            .stream()
            .map(plan -> LlmProxyPlanAdapter.toCoreModel(plan, flowsByPlanId.get(plan.getId()), objectMapper))
            .toList();
    }
}
