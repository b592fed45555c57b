/*
 * Publishes a plan of an MCP proxy through the shared plan lifecycle service. The plan is first
 * looked up for the caller, failing with McpPlanNotFoundException when absent. Its status goes to
 * the lifecycle together with a callback that checks the proxy declares the plan's OAuth2
 * resource. The output is the looked-up plan with the status publish returns.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpOAuth2ResourceValidator;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpPlanNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Publishes a plan of an MCP proxy.
 */
@UseCase
@RequiredArgsConstructor
public class McpPublishPlanUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;

    public Output execute(Input input) {
        McpProxyPlan plan = requirePlan(input);

        // Check handed to the lifecycle: the plan's OAuth2 resource must be one the MCP proxy declares.
        PlanStatus status = planLifecycle.publish(
            input.mcpProxyId(),
            input.planId(),
            plan.status(),
            input.executionContext(),
            input.userId(),
            () ->
                McpOAuth2ResourceValidator.ensureOAuth2ResourceDeclared(
                    lookupService,
                    input.executionContext(),
                    input.isAdmin(),
                    input.userId(),
                    input.mcpProxyId(),
                    plan.security()
                )
        );

        // Every field other than status comes from the lookup made before publishing.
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
