package com.mineza.gamma.module.aim.core.ai_workspace.domain_service;

import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceGovernance;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAssetDeploymentPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/**
 * Resolves the deployment state an {@link AiWorkspace} reports to callers.
 *
 * <p>A workspace reporting {@code DEPLOYED} is reported as {@code NEED_REDEPLOY} when one of the assets it governs
 * is awaiting deployment, and as {@code UNKNOWN} when the state of its assets cannot be read.
 */
@DomainService
@AllArgsConstructor
public class AiWorkspaceDeploymentStateDomainService {

    private static final Logger log = NodeLoggerFactory.getLogger(AiWorkspaceDeploymentStateDomainService.class);

    static final String DEPLOYED = "DEPLOYED";
    static final String NEED_REDEPLOY = "NEED_REDEPLOY";
    static final String UNKNOWN = "UNKNOWN";

    private final WorkspaceAssetDeploymentPort assets;

    public AiWorkspace resolve(ExecutionContext ctx, AiWorkspace workspace) {
        // getFirst relies on resolveAll returning exactly as many workspaces as it was given,
        // which both of its paths do.
        return resolveAll(ctx, List.of(workspace)).getFirst();
    }

    /**
     * Resolves the deployment state of a set of workspaces, batching the asset reads for all of them.
     *
     * @param ctx the execution context
     * @param workspaces the workspaces to resolve
     * @return the same workspaces, in the same order, each with its resolved deployment state; never {@code null},
     *         empty only when {@code workspaces} is empty
     */
    public List<AiWorkspace> resolveAll(ExecutionContext ctx, List<AiWorkspace> workspaces) {
        List<AiWorkspace> looksLive = workspaces.stream().filter(w -> DEPLOYED.equals(w.deploymentState())).toList();
        // Only workspaces reporting DEPLOYED with at least one asset can change state; skip the reads otherwise.
        if (looksLive.stream().allMatch(w -> w.assetIds().isEmpty())) {
            // The caller's list instance is returned unchanged; with no DEPLOYED workspace at all,
            // allMatch is true on the empty stream.
            return workspaces;
        }
        // Any runtime failure of either port read lands in the catch; duplicate workspace ids do
        // too, since Collectors.toMap rejects duplicate keys.
        try {
            Set<String> waiting = waitingForDeploy(ctx, looksLive);
            // Ids in waiting come only from DEPLOYED workspaces, so no other state is turned into
            // NEED_REDEPLOY.
            return workspaces
                .stream()
                .map(w -> waiting.contains(w.id()) ? w.withDeploymentState(NEED_REDEPLOY) : w)
                .toList();
        } catch (RuntimeException e) {
            // The asset states could not be read: report neither DEPLOYED nor NEED_REDEPLOY, but UNKNOWN.
            log.warn(
                "Unable to read the proxies of AI workspaces {}; reporting their deployment state as unknown",
                looksLive.stream().map(AiWorkspace::id).toList(),
                e
            );
            // Same test as the one gating the reads: DEPLOYED workspaces without assets keep
            // DEPLOYED.
            return workspaces
                .stream()
                .map(w ->
                    DEPLOYED.equals(w.deploymentState()) && !w.assetIds().isEmpty() ? w.withDeploymentState(UNKNOWN) : w
                )
                .toList();
        }
    }

    /**
     * @param workspaces only the workspaces that claim to be {@code DEPLOYED}
     * @return ids of those workspaces an asset of which is awaiting deployment
     */
    private Set<String> waitingForDeploy(ExecutionContext ctx, List<AiWorkspace> workspaces) {
        // One read for the claims of all the assets of all the workspaces.
        Map<String, Set<String>> claims = assets.claimingProductIds(
            ctx,
            workspaces.stream().flatMap(w -> w.assetIds().stream()).collect(Collectors.toSet())
        );

        // Keep, per workspace, the assets it actually governs.
        Map<String, Set<String>> governed = workspaces
            .stream()
            .collect(Collectors.toMap(AiWorkspace::id, w -> governedAssetIds(w, claims)));

        Set<String> governedAssetIds = governed.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // When no workspace governs any of its assets, the awaiting-deploy read is skipped.
        if (governedAssetIds.isEmpty()) {
            return Set.of();
        }

        Set<String> awaiting = assets.awaitingDeploy(ctx, governedAssetIds);

        // A workspace needs redeploy if any one of its governed assets is awaiting; an asset
        // governed by two workspaces marks both.
        return governed
            .entrySet()
            .stream()
            .filter(entry -> entry.getValue().stream().anyMatch(awaiting::contains))
            .map(java.util.Map.Entry::getKey)
            .collect(Collectors.toSet());
    }

    /**
     * An asset missing from the claims map is tested with an empty claim set, and
     * WorkspaceGovernance.governs decides the outcome.
     */
    private static Set<String> governedAssetIds(AiWorkspace workspace, Map<String, Set<String>> claims) {
        return workspace
            .assetIds()
            .stream()
            .filter(apiId -> WorkspaceGovernance.governs(workspace.id(), claims.getOrDefault(apiId, Set.of())))
            .collect(Collectors.toSet());
    }
}
