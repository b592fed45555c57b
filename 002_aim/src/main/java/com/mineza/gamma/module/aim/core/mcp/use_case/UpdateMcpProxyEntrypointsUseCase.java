package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmProvisionSnapshot;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPathVerifierPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

/**
 * Changes an MCP proxy's context path. The path is first checked through
 * {@link McpProxyPathVerifierPort}; an unavailable path is rejected with the verifier's reason.
 *
 * <p>When the proxy has an AM provision, its resource identifier is re-keyed before the APIM
 * update and restored if the APIM update fails. The gamma store is updated after APIM.
 */
@UseCase
@AllArgsConstructor
public class UpdateMcpProxyEntrypointsUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final ApimMcpWriterPort apimMcpWriterPort;
    private final AmMcpAuthProvisioningPort amAuthProvisioning;
    private final McpProxyAdoptionDomainService adoption;
    private final McpProxyPathVerifierPort pathVerifier;

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();

        // A non-visible proxy is reported as not found.
        lookupService
            .findById(ctx, input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));

        // Check the new path's availability for this proxy.
        McpProxyPathVerifierPort.Result pathCheck = pathVerifier.verify(
            input.mcpProxyId(),
            List.of(new McpProxyPathVerifierPort.PathToVerify(input.contextPath(), null, false))
        );
        // Falls back to a message naming the path when the verifier gives no reason.
        if (!pathCheck.ok()) {
            throw new InvalidMcpProxyRequestException(
                Objects.requireNonNullElse(pathCheck.reason(), "contextPath [" + input.contextPath() + "] is not available")
            );
        }

        // Adopt before rewriting.
        McpProxyGammaRecord proxyRecord = adoption.ensureAdopted(input.mcpProxyId(), ctx, input.userId());

        // Re-key the AM resource identifier before the APIM update.
        McpAmProvisionSnapshot amProvision = proxyRecord.amProvision();
        // Without an AM provision there is no re-key and, on APIM failure, nothing to restore.
        if (amProvision != null) {
            amAuthProvisioning.updateResourceIdentifier(
                amProvision.domainId(),
                amProvision.resourceId(),
                input.contextPath(),
                ctx
            );
        }
        try {
            // From here the AM identifier already carries the new path, so any APIM failure must
            // be compensated below.
            apimMcpWriterPort.updateEntrypoints(input.mcpProxyId(), input.contextPath(), ctx, input.userId());
        } catch (RuntimeException e) {
            // The APIM update failed: restore the AM resource identifier to the previous path.
            if (amProvision != null) {
                try {
                    // Restores the adopted record's stored path, the one in effect before this
                    // call.
                    amAuthProvisioning.updateResourceIdentifier(
                        amProvision.domainId(),
                        amProvision.resourceId(),
                        proxyRecord.contextPath(),
                        ctx
                    );
                } catch (RuntimeException restoreFailure) {
                    // A restore failure is attached as suppressed, so the caller still sees the
                    // APIM failure.
                    e.addSuppressed(restoreFailure);
                }
            }
            // The gamma store is left untouched on this path.
            throw e;
        }

        // Gamma store after APIM.
        gammaMcpProxyRepository.updateEntrypoints(input.mcpProxyId(), input.contextPath(), ctx.getEnvironmentId());

        // Re-read the updated detail through the lookup service.
        McpProxyDetail updated = lookupService
            .findById(ctx, input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        return new Output(updated);
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId,
            String contextPath) {}

    public record Output(McpProxyDetail detail) {}
}
