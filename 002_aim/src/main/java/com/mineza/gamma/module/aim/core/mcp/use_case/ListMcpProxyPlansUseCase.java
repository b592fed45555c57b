/*
 * Lists the plans of one MCP proxy through the lookup service, passing the caller's admin flag and
 * user id. When the lookup returns an empty Optional, the result is McpProxyNotFoundException for
 * that proxy id.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Lists the plans of one MCP proxy.
 */
@UseCase
@RequiredArgsConstructor
public class ListMcpProxyPlansUseCase {

    private final McpProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        // Only an empty Optional means not found. An empty list inside the Optional is returned as
        // it is.
        List<McpProxyPlan> plans = lookupService
            .findPlans(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        return new Output(plans);
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId) {}

    public record Output(List<McpProxyPlan> plans) {}
}
