package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpStatus;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Deletes an MCP proxy across APIM, AM and Gamma, removing the Gamma record last.
 */
@DomainService
@RequiredArgsConstructor
public class McpProxyDeleteDomainService {

    private static final Logger log = NodeLoggerFactory.getLogger(McpProxyDeleteDomainService.class);

    private final ApimMcpWriterPort apimWriter;
    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final AmMcpAuthProvisioningPort amAuthProvisioning;

    /**
     * Deletes an MCP proxy: stops the API if it is running, rolls back the AM provisioning recorded for it, if
     * any, deletes the APIM API, then removes the Gamma record.
     *
     * <p>AM rollback and APIM deletion failures are logged and do not stop the deletion.
     *
     * <p>The caller passes {@code liveStatus}, the API's current status in APIM.
     */
    public void delete(String mcpProxyId, @Nullable McpStatus liveStatus, ExecutionContext ctx, String userId) {
        var environmentId = ctx.getEnvironmentId();
        // A proxy without a Gamma record is still deletable when APIM reports a status for it; only the
        // provision snapshot comes from the record.
        var gammaRecord = gammaMcpProxyRepository.findById(mcpProxyId, environmentId);
        // Not found only when there is neither a Gamma record nor a live APIM status.
        if (gammaRecord.isEmpty() && liveStatus == null) {
            throw new McpProxyNotFoundException(mcpProxyId);
        }

        // Only a RUNNING API is stopped. A failure here is not caught, so it aborts the deletion
        // before anything is removed.
        if (liveStatus == McpStatus.RUNNING) {
            apimWriter.stopApi(mcpProxyId, ctx, userId);
        }

        // A missing record or a null AM provision, as with adopted instances, skips the rollback.
        gammaRecord
            .map(McpProxyGammaRecord::amProvision)
            .ifPresent(snapshot -> {
                try {
                    amAuthProvisioning.rollback(snapshot.toAmProvisionResult(), ctx);
                } catch (Exception e) {
                    log.warn(
                        "[AIM] AM rollback failed for MCP proxy '{}'; continuing deletion. Reason: {}",
                        mcpProxyId,
                        e.getMessage(),
                        e
                    );
                }
            });

        try {
            apimWriter.deleteApi(mcpProxyId, ctx, userId);
        } catch (Exception e) {
            log.warn(
                "[AIM] APIM API deletion failed for MCP proxy '{}'; continuing to remove Gamma record. Reason: {}",
                mcpProxyId,
                e.getMessage(),
                e
            );
        }

        // Reached even when the AM rollback or the APIM deletion failed, so the APIM API may still
        // exist without a Gamma record.
        gammaMcpProxyRepository.deleteById(mcpProxyId, environmentId);
    }
}
