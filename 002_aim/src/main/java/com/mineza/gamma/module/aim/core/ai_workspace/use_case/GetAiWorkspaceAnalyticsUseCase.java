/*
 * Looks up the workspace, failing with AiWorkspaceNotFoundException when it is absent, then pairs
 * the workspace-level declared analytics with the per-member analytics read for the workspace's
 * asset ids and wraps both in one WorkspaceAnalytics. The lookup must come first because both
 * analytics reads are keyed by the resolved workspace's id and asset list.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAnalytics;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAnalyticsPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Reads the workspace's analytics view: the declared config plus each member API's analytics. Pure read — no member
 * write.
 */
@UseCase
@AllArgsConstructor
public class GetAiWorkspaceAnalyticsUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final WorkspaceAnalyticsPort analyticsPort;

    public Output execute(Input input) {
        AiWorkspace workspace = reader
            .get(input.executionContext(), input.aiWorkspaceId())
            .orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));
        // The declared config is read before the member analytics, both under the same execution
        // context, and no failure list is passed here, unlike the result built by
        // DeployAiWorkspaceUseCase.
        var analytics = new WorkspaceAnalytics(
            analyticsPort.readWorkspace(input.executionContext(), workspace.id()),
            analyticsPort.read(input.executionContext(), workspace.id(), workspace.assetIds())
        );
        return new Output(analytics);
    }

    public record Input(ExecutionContext executionContext, String aiWorkspaceId) {}

    public record Output(WorkspaceAnalytics analytics) {}
}
