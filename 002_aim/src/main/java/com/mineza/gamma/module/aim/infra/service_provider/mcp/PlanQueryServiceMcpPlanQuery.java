package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.infra.adapter.McpProxyPlanAdapter;

import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PlanQueryServiceMcpPlanQuery implements McpProxyPlanQueryPort {

    private final PlanQueryService planQueryService;
    private final FlowCrudService flowCrudService;
    private final ObjectMapper objectMapper;

    /**
     * Fetches every plan of the API, then does one flow lookup per plan. Results keep the order of
     * planQueryService. environmentId does not narrow the query.
     */
    @Override
    public List<McpProxyPlan> findAllByMcpProxyId(String mcpProxyId, String environmentId) {
        List<Plan> plans = planQueryService.findAllByApiId(mcpProxyId);
        return plans.stream()
                .map(plan -> McpProxyPlanAdapter.toCoreModel(
                        plan, flowCrudService.getPlanV4Flows(plan.getId()), objectMapper))
                .toList();
    }
}
