/*
 * Exports an MCP proxy the caller can see. McpExportPreconditions.visibleProxy resolves the proxy
 * from the lookup service and the gamma repository, giving a deployed view and a stored record
 * that may be null. blockToExport then chooses how the MCP block is built, consulting the adoption
 * service only for STUDIO mode. The export port receives that block, which may be null, together
 * with the proxy id, the exclusion set, the context and the user id.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.GammaExportFile;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableExportPort;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.export.McpProxyExport;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyExportAssemblerPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Exports a visible MCP proxy: builds the MCP block to export (if any) and hands it to the
 * {@link DeployableExportPort}. */
@UseCase
@RequiredArgsConstructor
public class ExportMcpProxyUseCase {

    private final GammaMcpProxyRepository gammaRepository;
    private final McpProxyLookupDomainService lookupService;
    private final McpProxyExportAssemblerPort assembler;
    private final DeployableExportPort exportPort;
    /**
     * Consulted only on the STUDIO branch, where it yields both the record to assemble and its
     * auth-by-source-id map.
     */
    private final McpProxyAdoptionDomainService adoption;

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        Set<String> excludeAdditionalData
    ) {}

    public record Output(GammaExportFile file) {}

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        McpExportPreconditions.VisibleProxy proxy = McpExportPreconditions.visibleProxy(
            lookupService,
            gammaRepository,
            ctx,
            input.isAdmin(),
            input.userId(),
            input.mcpProxyId()
        );
        // May be null; the export port is still called with it.
        McpProxyExport block = blockToExport(proxy, ctx, input.userId());
        return new Output(
            exportPort.export(input.mcpProxyId(), block, input.excludeAdditionalData(), ctx, input.userId())
        );
    }

    /** STUDIO reconstructs the record from the deployed proxy and the stored record; otherwise the stored
     * record is assembled. No stored record and not STUDIO ⇒ no block. */
    private @Nullable McpProxyExport blockToExport(
        McpExportPreconditions.VisibleProxy proxy,
        ExecutionContext ctx,
        String userId
    ) {
        McpProxyGammaRecord stored = proxy.stored();
        // Mode comes from the stored record when one exists, otherwise from the deployed proxy.
        // This means a STUDIO proxy with no stored record still takes the STUDIO branch.
        var mode = stored != null ? stored.mode() : proxy.deployed().mode();
        if (mode == McpProxyMode.STUDIO) {
            // stored may be null here and is passed to the adoption service unchanged.
            var studio = adoption.studioAsDeployed(proxy.deployed(), stored, ctx, userId);
            return assembler.assemble(studio.record(), studio.authBySourceId(), ctx.getEnvironmentId());
        }
        // Non-STUDIO case: a stored record is assembled with an empty auth map. For example, a
        // non-STUDIO proxy with no stored record yields null, so no MCP block is exported.
        return stored != null ? assembler.assemble(stored, Map.of(), ctx.getEnvironmentId()) : null;
    }
}
