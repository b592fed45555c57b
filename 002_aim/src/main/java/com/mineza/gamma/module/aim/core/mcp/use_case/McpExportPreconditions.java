package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;

import io.gravitee.rest.api.service.common.ExecutionContext;

import org.jspecify.annotations.Nullable;

/**
 * Shared preconditions of the MCP proxy exports: the proxy must be visible to the caller.
 */
final class McpExportPreconditions {

    /**
     * Holds static helpers only and cannot be instantiated.
     */
    private McpExportPreconditions() {}

    /**
     * The deployed proxy to export and, when the GAMMA repository has it, its stored definition.
     *
     * @param stored the stored definition, null when the repository has no record of the proxy.
     */
    record VisibleProxy(McpProxyDetail deployed, @Nullable McpProxyGammaRecord stored) {}

    /**
     * Resolves the deployed proxy first, so a proxy the caller cannot see fails with
     * {@link McpProxyNotFoundException}; only then is the stored definition looked up.
     */
    static VisibleProxy visibleProxy(
        McpProxyLookupDomainService lookupService,
        GammaMcpProxyRepository gammaRepository,
        ExecutionContext ctx,
        boolean isAdmin,
        String userId,
        String mcpProxyId
    ) {
        McpProxyDetail deployed = lookupService
            .findVisibleDeployed(ctx, isAdmin, userId, mcpProxyId)
            .orElseThrow(() -> new McpProxyNotFoundException(mcpProxyId));
        // The record is looked up by proxy id in the context's environment. A missing record gives
        // null rather than an error, so callers must handle a null stored.
        McpProxyGammaRecord stored = gammaRepository.findById(mcpProxyId, ctx.getEnvironmentId()).orElse(null);
        return new VisibleProxy(deployed, stored);
    }
}
