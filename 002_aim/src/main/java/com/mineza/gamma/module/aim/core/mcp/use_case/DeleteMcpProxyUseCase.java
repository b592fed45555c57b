package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyDeleteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/** Deletes a single MCP proxy through the shared {@link McpProxyDeleteDomainService}. The caller's
 * {@code (userId, isAdmin)} scope the lookup; an absent proxy maps to {@link McpProxyNotFoundException}. */
@UseCase
@RequiredArgsConstructor
public class DeleteMcpProxyUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final McpProxyDeleteDomainService deleteDomainService;

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId) {}

    public void execute(Input input) {
        // Pre-delete read: not found for this caller before anything is deleted.
        McpProxyDetail detail = lookupService
            .findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        // The status passed is the one read just above, so here it is never null, unlike in the
        // declared delete.
        deleteDomainService.delete(input.mcpProxyId(), detail.status(), input.executionContext(), input.userId());
    }
}
