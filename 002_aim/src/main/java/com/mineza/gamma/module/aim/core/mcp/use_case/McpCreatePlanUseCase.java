/*
 * Creates a plan on an MCP proxy after a fixed chain of checks. The proxy must be found for the
 * caller, and the command must pass the plan security validator. The OAuth2 resource in its
 * security must be one the proxy declares, and its excluded groups must exist. Only then does the
 * write service persist the plan. The plan is read back through the same lookup the other plan use
 * cases use.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpOAuth2ResourceValidator;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpPlanSecurityValidator;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyPlanWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Creates a plan on an MCP proxy the caller can access.
 */
@UseCase
@RequiredArgsConstructor
public class McpCreatePlanUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService;
    private final PlanExcludedGroupsDomainService excludedGroups;

    public Output execute(Input input) {
        // Runs first, so a proxy the caller cannot reach fails with not-found before any
        // validation error about the command is reported.
        ensureAccessible(input);
        McpPlanSecurityValidator.validatePlan(input.command());
        McpOAuth2ResourceValidator.ensureOAuth2ResourceDeclared(
            lookupService,
            input.executionContext(),
            input.isAdmin(),
            input.userId(),
            input.mcpProxyId(),
            input.command().security()
        );
        // Last of the checks. An exception thrown by any of them stops execute before createPlan,
        // so nothing is persisted for a rejected command.
        excludedGroups.ensureExist(input.executionContext(), input.command().excludedGroups());

        McpProxyPlan persisted = mcpProxyPlanWriteDomainService.createPlan(
            input.mcpProxyId(),
            input.command(),
            input.executionContext(),
            input.userId()
        );

        // Read the plan back through the lookup, falling back to the persisted one.
        McpProxyPlan plan = lookupService
            .findPlanById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId(), persisted.apimPlanId())
            .orElse(persisted);
        // If the lookup does not find the new plan, the persisted plan is returned instead, so a
        // successful write never ends in a not-found error.
        return new Output(plan);
    }

    private void ensureAccessible(Input input) {
        lookupService
            .findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
    }

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        CreateMcpProxyPlanCommand command
    ) {}

    public record Output(McpProxyPlan plan) {}
}
