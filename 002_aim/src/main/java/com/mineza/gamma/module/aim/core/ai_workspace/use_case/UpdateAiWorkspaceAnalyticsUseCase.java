/*
 * Loads the workspace, keeps its previous workspace-level analytics definition and writes the new
 * one. It then reads the per-API analytics of the workspace's assets and writes the definition to
 * each governed API in turn. A failure on one API is logged and collected, and the loop moves on.
 * After the loop, the change is audited with the APIs that succeeded, and the result reports the
 * new definition, every asset with applied ones updated, and the failures.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAnalytics;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAssetAnalytics;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAssetFailure;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceAuditPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAnalyticsPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/** Writes the workspace's analytics definition and applies it to every API the workspace governs. */
@UseCase
@AllArgsConstructor
public class UpdateAiWorkspaceAnalyticsUseCase {

    private static final Logger log = NodeLoggerFactory.getLogger(UpdateAiWorkspaceAnalyticsUseCase.class);

    public record Output(WorkspaceAnalytics analytics) {}

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId, Analytics analytics) {}

    private final AiWorkspaceApimReaderPort reader;
    private final WorkspaceAnalyticsPort analyticsPort;
    private final AiWorkspaceAuditPort audit;

    public Output execute(Input input) {
        AiWorkspace workspace = reader
            .get(input.executionContext(), input.aiWorkspaceId())
            .orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        // The previous definition is kept for the audit entry.
        Analytics previous = analyticsPort.readWorkspace(input.executionContext(), workspace.id());

        // The workspace definition is written before the per-API loop. If this write throws, no
        // API is touched and no audit entry is made.
        analyticsPort.writeWorkspace(input.executionContext(), workspace.id(), input.analytics());

        // Asset analytics are read after the workspace write, using the workspace's asset ids. The
        // loop uses the governed subset, while the result below maps over all assets.
        WorkspaceAnalytics current = new WorkspaceAnalytics(
            input.analytics(),
            analyticsPort.read(input.executionContext(), workspace.id(), workspace.assetIds())
        );

        ArrayList<String> applied = new ArrayList<>();
        ArrayList<WorkspaceAssetFailure> failures = new ArrayList<>();
        for (WorkspaceAssetAnalytics asset : current.governed()) {
            try {
                analyticsPort.write(input.executionContext(), asset.apiId(), input.analytics(), input.user().id());
                applied.add(asset.apiId());
            } catch (RuntimeException e) {
                log.warn("Unable to apply the analytics of AI workspace {} to API {}", workspace.id(), asset.apiId(), e);
                failures.add(WorkspaceAssetFailure.of(asset, e));
            }
        }

        // The audit runs even when every API failed, in which case applied is empty.
        audit.analyticsUpdated(input.executionContext(), input.user().id(), workspace.id(), applied, previous, input.analytics());

        // Assets whose API was written are replaced with their written form. Failed and
        // non-governed assets keep the state read before the loop.
        List<WorkspaceAssetAnalytics> assets = current
            .assets()
            .stream()
            .map(asset -> applied.contains(asset.apiId()) ? asset.written(input.analytics()) : asset)
            .toList();

        return new Output(new WorkspaceAnalytics(input.analytics(), assets, List.copyOf(failures)));
    }
}
