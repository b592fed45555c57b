/*
 * Pushes a changed MCP server connection into every Studio of the caller's environment whose
 * backends point at that catalog source. For each Studio, `sync` reads the deployment state, then
 * rewrites the matching backends through `patch`. It then either redeploys the Studio under the
 * given label or, when it was not deployed, records it and notifies its owners. A Studio whose
 * patch reports no change is skipped and appears in none of the three result lists. A runtime
 * failure for one Studio is logged and recorded as failed without stopping the others.
 */
package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableUpdateNotificationPort;
import com.mineza.gamma.module.aim.core.mcp.model.CatalogServerConnection;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Propagates a changed MCP server connection to every Studio that uses it:
 * deployed Studios are redeployed with the given deployment label, the owners
 * of the others are notified that they need a deploy.
 */
@DomainService
@RequiredArgsConstructor
public class McpStudioServerVersionsSyncDomainService {

    /**
     * Failures are logged here rather than rethrown, so the caller learns about them only through
     * the failed list of the result.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(McpStudioServerVersionsSyncDomainService.class);

    /**
     * Finds the Studios that use a catalog source and the backends of each Studio, both scoped by
     * environment id.
     */
    private final GammaMcpProxyRepository gammaRepository;
    /**
     * Rewrites the connection of one named backend and reports whether anything changed.
     */
    private final ApimMcpStudioWriterPort apimStudioWriter;
    private final ApimDeployablePort apimDeployablePort;
    private final ApimDeployableUpdateNotificationPort updateNotification;

    public Result sync(
        ExecutionContext ctx,
        @Nullable String userId,
        UUID mcpServerId,
        CatalogServerConnection connection,
        String deploymentLabel
    ) {
        var envId = ctx.getEnvironmentId();
        var redeployed = new ArrayList<String>();
        var undeployed = new ArrayList<String>();
        var failed = new ArrayList<String>();

        for (var studioId : gammaRepository.findStudioIdsUsingCatalogSource(mcpServerId, envId)) {
            try {
                // The state is read before the patch, so the redeploy decision reflects how the
                // Studio stood before this change was applied.
                boolean inSync = apimDeployablePort.getGeneral(studioId, ctx, userId).deploymentState() ==
                    DeployableGeneral.DeploymentState.DEPLOYED;
                // If no backend reported a change, nothing is deployed or notified, and the Studio
                // is left out of every list.
                if (!patch(ctx, userId, studioId, mcpServerId, connection)) {
                    continue;
                }
                if (inSync) {
                    // If the deploy throws, the patch has already been written, and the Studio
                    // ends up in the failed list instead of the redeployed list.
                    apimDeployablePort.deploy(studioId, deploymentLabel, ctx, userId);
                    redeployed.add(studioId);
                } else {
                    // The Studio was not deployed: its owners are told that it needs a deploy.
                    undeployed.add(studioId);
                    // notifyOwners swallows its own failures, so a Studio whose notification fails
                    // still counts as undeployed, not failed.
                    notifyOwners(ctx, studioId);
                }
            } catch (RuntimeException e) {
                // Only the exception message is logged, not the stack trace. Checked exceptions
                // are not caught here.
                log.warn(
                    "[AIM] Could not apply the connection of MCP server {} to Studio {}: {}",
                    mcpServerId,
                    studioId,
                    e.getMessage()
                );
                failed.add(studioId);
            }
        }
        // List.copyOf returns unmodifiable lists, so callers cannot alter the result.
        return new Result(
            List.copyOf(redeployed),
            List.copyOf(undeployed),
            List.copyOf(failed)
        );
    }

    private boolean patch(
        ExecutionContext ctx,
        @Nullable String userId,
        String studioId,
        UUID mcpServerId,
        CatalogServerConnection connection
    ) {
        // The non-short-circuit `|=` calls updateBackendConnection for every matching backend,
        // even after one has already reported a change.
        boolean changed = false;
        var backends = gammaRepository.findStudioBackends(studioId, ctx.getEnvironmentId());
        for (var backend : backends) {
            // The comparison is called on the non-null server id, so backends without a catalog
            // source simply do not match.
            if (mcpServerId.equals(backend.catalogSourceId())) {
                changed |= apimStudioWriter.updateBackendConnection(
                    studioId,
                    backend.name(),
                    connection,
                    ctx,
                    userId
                );
            }
        }
        return changed;
    }

    /**
     * Errors are only logged here, so a notification problem never turns into a sync failure.
     */
    private void notifyOwners(ExecutionContext ctx, String studioId) {
        try {
            updateNotification.notifyUpdated(studioId, ctx);
        } catch (RuntimeException e) {
            log.warn(
                "[AIM] Could not notify the owners of Studio {} that it needs a deploy: {}",
                studioId,
                e.getMessage()
            );
        }
    }

    /**
     * Studios that were redeployed, Studios left to deploy manually and Studios
     * that could not be updated at all.
     */
    public record Result(List<String> redeployedStudioIds, List<String> undeployedStudioIds, List<String> failedStudioIds) {}
}
