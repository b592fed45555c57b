package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DuplicatedApi;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableApimDuplicatorPort;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;
import com.mineza.gamma.module.aim.core.shared.DuplicateEntityIds;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/**
 * Copies an existing MCP proxy under a new context path. The core API write is generic
 * ({@link DeployableApimDuplicatorPort}); this service owns only the Gamma bookkeeping and the
 * rollback choreography.
 *
 * <p>A proxy that has no Gamma record to duplicate from is declined with an actionable hint
 * rather than guessed at.
 *
 * <p>If the Gamma save fails, the copied API is rolled back: it carries the source proxy's
 * credentials and was never recorded, so keeping it is keeping an orphan. A Gamma record for the
 * copy is removed as well, unless one was already there before the save.
 */
@DomainService
@AllArgsConstructor
public class McpProxyDuplicateDomainService {

    private static final Logger log = NodeLoggerFactory.getLogger(McpProxyDuplicateDomainService.class);

    private final DeployableApimDuplicatorPort duplicator;
    private final ApimMcpWriterPort apimWriter;
    private final GammaMcpProxyRepository gammaRepository;
    private final Clock clock;

    /**
     * Returns the Gamma record saved for the copy. A source with no Gamma record is declined
     * before anything is written, so that failure has nothing to roll back.
     */
    public McpProxyGammaRecord duplicate(
        String sourceApiId,
        DuplicateDeployableCommand command,
        ExecutionContext ctx,
        String userId
    ) {
        String environmentId = ctx.getEnvironmentId();
        McpProxyGammaRecord source = gammaRepository
            .findById(sourceApiId, environmentId)
            .orElseThrow(() ->
                new InvalidMcpProxyRequestException(
                    "This MCP proxy was not created in AI Management, so there is no definition to duplicate."
                    + " Export it and import the file instead."
                )
            );

        // From here on the copied API exists in APIM, and any failure below must delete it again.
        DuplicatedApi duplicated = duplicator.duplicate(
            sourceApiId,
            command.contextPath(),
            command.version(),
            command.filteredFields().stream().map(Enum::name).toList(),
            ctx
        );
        // A record already present under the copy's id was not written here, so a failed save
        // must not delete it. It stays true when the check itself fails.
        boolean recordAlreadyThere = true;

        try {
            recordAlreadyThere = gammaRepository.findById(duplicated.apiId(), environmentId).isPresent();
            // The copy's entity id is chosen before the save, so it never collides with one
            // already in this environment.
            return gammaRepository.duplicate(
                sourceApiId,
                duplicated.apiId(),
                nextAvailableEntityId(source, environmentId),
                duplicated.contextPath(),
                environmentId,
                ctx.getOrganizationId(),
                userId,
                clock.instant()
            );
        } catch (RuntimeException e) {
            // Cleanup runs record first, then API. Each cleanup step swallows its own failure, so
            // the API deletion runs even if the record removal failed.
            if (!recordAlreadyThere) {
                removeCopiedRecord(duplicated.apiId(), environmentId, e);
            }
            rollback(duplicated.apiId(), ctx, userId, e);
            // The save failure is rethrown, not any cleanup failure; those ride along as
            // suppressed exceptions.
            throw e;
        }
    }

    private void removeCopiedRecord(String apiId, String environmentId, RuntimeException origin) {
        try {
            gammaRepository.deleteById(apiId, environmentId);
        } catch (RuntimeException cleanupEx) {
            // The copy is being rolled back next; a row it leaves behind is an orphan. Say what it is.
            log.error(
                "[AIM] Could not remove the Gamma record of duplicated MCP proxy '{}' after the duplicate failed;" +
                " delete it manually, it carries the source proxy's credentials. Original failure: {}",
                apiId,
                origin.getMessage(),
                cleanupEx
            );
            // Attached rather than thrown so the API rollback still runs and the caller still sees
            // the original failure.
            origin.addSuppressed(cleanupEx);
        }
    }

    private String nextAvailableEntityId(McpProxyGammaRecord source, String environmentId) {
        // A source with no entity id of its own falls back to the id derived from its name, the
        // same derivation the import uses.
        String base = source.entityId() != null ? source.entityId() : ProxyEntityId.MCP.fromName(source.name());
        return DuplicateEntityIds.nextAvailable(base, candidate ->
            gammaRepository.existsByEntityId(candidate, environmentId)
        );
    }

    /**
     * Undoes the APIM-side copy.
     */
    private void rollback(String apiId, ExecutionContext ctx, String userId, RuntimeException origin) {
        try {
            apimWriter.deleteApi(apiId, ctx, userId);
        } catch (RuntimeException rollbackEx) {
            log.error(
                "[AIM] Rollback of duplicated MCP proxy API '{}' failed after the intent write error;" +
                " it may still exist in APIM and carries the source proxy's credentials. Delete it manually." +
                " Original failure: {}",
                apiId,
                origin.getMessage(),
                rollbackEx
            );
            // Same rule as the record cleanup: log, attach, and let the original failure stay the
            // one thrown.
            origin.addSuppressed(rollbackEx);
        }
    }
}
