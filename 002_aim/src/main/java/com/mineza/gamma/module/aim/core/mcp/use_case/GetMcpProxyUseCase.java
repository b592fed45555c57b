package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPrimaryOwner;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPrimaryOwnerPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Reads one MCP proxy the caller may manage.
 *
 * <p>When the detail carries no primary owner, the owner is looked up through the primary owner
 * port; if none is found, the detail is returned without owner.
 */
@UseCase
@RequiredArgsConstructor
public class GetMcpProxyUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final McpProxyPrimaryOwnerPort mcpProxyPrimaryOwnerPort;

    public Output execute(Input input) {
        // Only proxies the caller may manage are found, so an unknown id and a proxy the caller
        // cannot manage both end in McpProxyNotFoundException.
        McpProxyDetail detail = lookupService
            .findManageableById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));

        // An owner already on the detail is kept as is, and the port is not called.
        if (detail.primaryOwner() != null) {
            return new Output(detail);
        }

        // No owner on the detail: resolve it through the port.
        McpProxyPrimaryOwner owner = mcpProxyPrimaryOwnerPort
            .findPrimaryOwner(input.executionContext().getOrganizationId(), detail.id())
            .orElse(null);
        // owner is null when the port finds none; the detail is then returned without owner rather
        // than failing.
        return new Output(detail.withPrimaryOwner(owner));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId) {}

    public record Output(McpProxyDetail detail) {}
}
