package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Updates an MCP proxy's upstream connection — the server URL, the upstream credential and the
 * shared configuration. Only PROXY-mode proxies can be updated this way.
 *
 * <p>A {@code null} credential keeps the stored one. The change is written to APIM first and to
 * the gamma store second.
 */
@UseCase
@AllArgsConstructor
public class UpdateMcpProxyConnectionUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final ApimMcpWriterPort apimMcpWriterPort;
    private final McpProxyAdoptionDomainService adoption;

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();

        // A non-visible proxy is reported as not found; the mode check runs only after that.
        McpProxyDetail existing = lookupService
            .findById(ctx, input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));

        // Runs after the visibility lookup, so a hidden non-PROXY proxy reports not found rather
        // than this error.
        if (existing.mode() != McpProxyMode.PROXY) {
            throw new InvalidMcpProxyRequestException("Endpoint configuration can only be updated on PROXY-mode proxies.");
        }

        // A provided credential must be of a supported type.
        if (input.upstreamAuth() != null) {
            // Only a supplied credential is type-checked; a kept stored credential is not
            // re-validated.
            McpUpstreamAuth.requireSupportedType(input.upstreamAuth());
        }

        // Adopt the gamma record before rewriting it.
        McpProxyGammaRecord gammaRecord = adoption.ensureAdopted(input.mcpProxyId(), ctx, input.userId());

        // Reads the adopted record's credential, so adoption has to come first.
        Map<String, Object> resolvedAuth = resolveAuth(input.upstreamAuth(), gammaRecord.upstreamAuth());

        // APIM first, then gamma.
        apimMcpWriterPort.updateEndpointConnection(
            input.mcpProxyId(),
            input.serverUrl(),
            resolvedAuth,
            input.sharedConfiguration(),
            ctx,
            input.userId()
        );
        // The same resolved credential goes to both stores; sharedConfiguration goes only to APIM.
        gammaMcpProxyRepository.updateConnection(input.mcpProxyId(), input.serverUrl(), resolvedAuth, ctx.getEnvironmentId());

        // Re-read the updated detail through the lookup service.
        McpProxyDetail updated = lookupService
            .findById(ctx, input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        return new Output(updated);
    }

    /** Absent credential → keep the stored one; present → mapped by {@link McpUpstreamAuth#proxyUpstreamAuth}. */
    private static @Nullable Map<String, Object> resolveAuth(
        @Nullable Map<String, Object> requested,
        @Nullable Map<String, Object> existing
    ) {
        // The stored credential may itself be null, in which case null is written to both stores.
        if (requested == null) {
            return existing;
        }
        // Only a supplied credential is mapped; a kept stored one is written unchanged.
        return McpUpstreamAuth.proxyUpstreamAuth(requested);
    }

    /**
     * @param executionContext APIM caller context.
     * @param userId           caller identity.
     * @param isAdmin          whether the caller is an administrator.
     * @param mcpProxyId       the proxy to update.
     * @param serverUrl        upstream URL.
     * @param upstreamAuth     credential, or {@code null} to keep the stored one.
     * @param sharedConfiguration shared configuration passed to the APIM write.
     */
    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        String serverUrl,
        @Nullable Map<String, Object> upstreamAuth,
        @Nullable Map<String, Object> sharedConfiguration
    ) {}

    /** The re-read proxy detail. */
    public record Output(McpProxyDetail detail) {}
}
