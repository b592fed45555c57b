package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Updates an MCP proxy's entrypoint and endpoint protocol versions, in APIM first and in the gamma
 * store second.
 *
 * <p>Endpoint versions only apply to PROXY mode and are rejected for a Studio, whose backends take
 * their versions from their catalog MCP server.
 */
@UseCase
@AllArgsConstructor
public class UpdateMcpProtocolVersionsUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final ApimMcpWriterPort apimMcpWriterPort;
    private final McpProxyAdoptionDomainService adoption;

    /**
     * Steps run in order: visibility, entrypoint validation, adoption, endpoint resolution, APIM
     * write, gamma write, re-read. Validation precedes adoption, so a bad request adopts nothing.
     */
    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();

        // A non-visible proxy is reported as not found.
        McpProxyDetail existing = lookupService
            .findById(ctx, input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));

        // Only servable versions can be pinned.
        Set<McpProtocolVersion> entrypointVersions = McpProtocolVersionPolicy.requireServable(
            "supportedProtocolVersions",
            input.entrypointVersions()
        );

        // The gamma record must be adopted before it can be rewritten.
        McpProxyGammaRecord stored = adoption.ensureAdopted(input.mcpProxyId(), ctx, input.userId());

        // Resolved after adoption because the fallback reads the adopted record's stored endpoint
        // versions.
        Set<McpProtocolVersion> endpointVersions = resolveEndpointVersions(existing.mode(), input, stored);

        // APIM first, then gamma.
        apimMcpWriterPort.updateProtocolVersions(input.mcpProxyId(), entrypointVersions, endpointVersions, ctx, input.userId());
        // Both stores receive the same resolved sets, including null for a Studio.
        gammaMcpProxyRepository.updateProtocolVersions(input.mcpProxyId(), entrypointVersions, endpointVersions, ctx.getEnvironmentId());

        // Re-read the updated detail through the lookup service.
        McpProxyDetail updated = lookupService
            .findById(ctx, input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        // The re-read goes through visibility again, so the output reflects what the caller may
        // see.
        return new Output(updated);
    }

    /**
     * Resolves the effective endpoint versions: for a PROXY the requested ones, else the stored ones,
     * else the default; a Studio rejects requested versions and gets {@code null}.
     */
    private @Nullable Set<McpProtocolVersion> resolveEndpointVersions(
        McpProxyMode mode,
        Input input,
        McpProxyGammaRecord stored
    ) {
        // A Studio passes null endpoint versions to both writes whatever is stored.
        if (mode == McpProxyMode.STUDIO) {
            if (input.endpointVersions() != null) {
                throw new InvalidMcpProxyRequestException(
                    "endpointProtocolVersions only applies to an MCP Proxy: " +
                        "a Studio's backends take their versions from their catalog MCP server."
                );
            }
            return null;
        }
        // The field name is passed so a validation error names endpointProtocolVersions.
        if (input.endpointVersions() != null) {
            return McpProtocolVersionPolicy.requireServable("endpointProtocolVersions", input.endpointVersions());
        }
        Set<McpProtocolVersion> storedVersions = stored.endpointProtocolVersions();
        // An empty stored set counts as none. Example: stored {} or null gives {DEFAULT}; stored
        // {v1} is kept as is.
        return storedVersions != null && !storedVersions.isEmpty()
            ? storedVersions
            : Set.of(McpProtocolVersionPolicy.DEFAULT);
    }

    /**
     * {@code endpointVersions} is rejected for a Studio; {@code null} keeps the stored endpoint
     * versions (or the default when none are stored).
     */
    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        Set<McpProtocolVersion> entrypointVersions,
        @Nullable Set<McpProtocolVersion> endpointVersions
    ) {}

    /** The re-read proxy detail. */
    public record Output(McpProxyDetail detail) {}
}
