/*
 * Closes a plan of an MCP proxy in two steps. The plan is first looked up for the caller, failing
 * with McpPlanNotFoundException when nothing is found. Its current status then goes to the shared
 * plan lifecycle service, which performs the close and returns the resulting status. The output is
 * the looked-up plan with that status swapped in.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpPlanNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Closes a plan of an MCP proxy.
 */
@UseCase
@RequiredArgsConstructor
public class McpClosePlanUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;

    public Output execute(Input input) {
        McpProxyPlan plan = requirePlan(input);

        // The lifecycle receives the status read by the lookup just above, not a fresh one. The
        // plan is not re-read afterwards, so only the status of the output reflects the close.
        PlanStatus status = planLifecycle.close(
            input.mcpProxyId(),
            input.planId(),
            plan.status(),
            input.executionContext(),
            input.userId()
        );

        return new Output(plan.withStatus(status));
    }

    private McpProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId(), input.planId())
            .orElseThrow(() -> new McpPlanNotFoundException(input.mcpProxyId(), input.planId()));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId, String planId) {}

    public record Output(McpProxyPlan plan) {}
}
