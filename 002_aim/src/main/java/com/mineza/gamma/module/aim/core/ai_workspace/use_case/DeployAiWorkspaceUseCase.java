package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAnalytics;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAssetAnalytics;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAssetFailure;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.BudgetApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAnalyticsPort;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableGoLiveDomainService;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/**
 * Deploys the governed member APIs of a workspace: aligns the budget counters, deploys the workspace API product,
 * syncs the declared analytics onto each member and makes it go live.
 *
 * <p>A member that fails to go live does not abort the whole deployment: its error is captured into a
 * {@link WorkspaceAssetFailure} returned with the analytics, and the remaining members are still deployed.
 */
@UseCase
@AllArgsConstructor
public class DeployAiWorkspaceUseCase {

    private static final Logger log = NodeLoggerFactory.getLogger(DeployAiWorkspaceUseCase.class);

    private final AiWorkspaceApimReaderPort reader;
    private final WorkspaceAnalyticsPort analyticsPort;
    private final BudgetApimWriterPort budgetWriter;
    private final DeployableGoLiveDomainService goLive;

    public Output execute(Input input) {
        AiWorkspace workspace = reader
            .get(input.executionContext(), input.aiWorkspaceId())
            .orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        // Align the budget counters first, then deploy the workspace API product.
        var budgetIds = reader
            .findAllBudgets(input.executionContext(), workspace.id(), input.user().id(), true)
            .stream()
            .map(Budget::id)
            .toList();
        // Neither budget step is caught, so a failure in either aborts before any member API is
        // touched. Counters are aligned before the API product is deployed.
        budgetWriter.alignBudgetCounters(workspace.id(), budgetIds, input.executionContext(), input.user().id());
        budgetWriter.deployApiProduct(workspace.id(), input.executionContext(), input.user().id());

        // Force-sync the workspace-declared analytics onto the governed member APIs at Deploy time.
        Analytics declaredAnalytics = analyticsPort.readWorkspace(input.executionContext(), workspace.id());
        var assets = analyticsPort.read(input.executionContext(), workspace.id(), workspace.assetIds());
        // Used only to pick the governed members. The output is rebuilt from the full assets list,
        // governed or not.
        var currentAnalytics = new WorkspaceAnalytics(declaredAnalytics, assets);
        // API ids that passed go-live. Only these get a refreshed status in the output.
        var deployed = new HashSet<String>();
        var failed = new ArrayList<WorkspaceAssetFailure>();

        // Best-effort per-member go-live: one failing member is recorded, not fatal.
        for (var asset : currentAnalytics.governed()) {
            try {
                // With no declared analytics, nothing is written, but the member still goes live
                // and keeps its read status in the output.
                if (declaredAnalytics != null) {
                    analyticsPort.write(input.executionContext(), asset.apiId(), declaredAnalytics, input.user().id());
                }
                goLive(asset, input.executionContext(), input.user().id());
                deployed.add(asset.apiId());
            } catch (RuntimeException e) {
                log.warn("Unable to deploy API {} of AI workspace {}", asset.apiId(), input.aiWorkspaceId(), e);
                failed.add(WorkspaceAssetFailure.of(asset, e));
            }
        }

        // Refresh the status of the members that actually went live.
        var applied = assets.stream()
            .map(asset -> deployed.contains(asset.apiId()) && declaredAnalytics != null ? asset.live(declaredAnalytics) : asset)
            .toList();
        // Failures are copied into an unmodifiable list. Members that failed keep their original
        // entry in the applied list.
        return new Output(new WorkspaceAnalytics(declaredAnalytics, applied, List.copyOf(failed)));
    }

    /**
     * NEVER_DEPLOYED members are started, and OUT_OF_SYNC or IN_SYNC members are redeployed. Any
     * other state is a no-op, yet the caller still adds it to deployed.
     */
    private void goLive(WorkspaceAssetAnalytics asset, ExecutionContext ctx, String userId) {
        switch (asset.deployment()) {
            case NEVER_DEPLOYED -> goLive.start(asset.apiId(), ctx, userId);
            case OUT_OF_SYNC, IN_SYNC -> goLive.deploy(asset.apiId(), null, ctx, userId);
            default -> {}
        }
    }

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId) {}

    public record Output(WorkspaceAnalytics analytics) {}
}
