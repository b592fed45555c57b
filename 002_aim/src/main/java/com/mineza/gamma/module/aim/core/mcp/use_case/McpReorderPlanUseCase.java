/*
 * Moves a plan of an MCP proxy to a requested position. The plan is looked up for the caller,
 * failing with McpPlanNotFoundException when absent. The plan lifecycle service then receives its
 * current status and the requested order, and returns the order it applied. The output is the
 * looked-up plan with that order.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpPlanNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Moves a plan of an MCP proxy to the given position.
 */
@UseCase
@RequiredArgsConstructor
public class McpReorderPlanUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;

    public Output execute(Input input) {
        McpProxyPlan plan = requirePlan(input);

        // The returned order is used rather than input.order(), so any change reorder makes to the
        // requested position shows in the output.
        int order = planLifecycle.reorder(
            input.mcpProxyId(),
            input.planId(),
            plan.status(),
            input.order(),
            input.executionContext(),
            input.userId()
        );

        // Only the order is replaced. The status and other fields stay as the lookup returned
        // them.
        return new Output(plan.withOrder(order));
    }

    private McpProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId(), input.planId())
            .orElseThrow(() -> new McpPlanNotFoundException(input.mcpProxyId(), input.planId()));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId, String planId, int order) {}

    public record Output(McpProxyPlan plan) {}
}
