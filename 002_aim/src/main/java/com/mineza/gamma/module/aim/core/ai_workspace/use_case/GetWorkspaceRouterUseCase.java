/*
 * Confirms the workspace exists, then reads its routing state from the router port, passing along
 * the user's id and admin flag.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceRouterState;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceRouterPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Reads the routing state of the workspace, as visible to the current user.
 */
@UseCase
@AllArgsConstructor
public class GetWorkspaceRouterUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final WorkspaceRouterPort routerPort;

    public Output execute(Input input) {
        // Fails with AiWorkspaceNotFoundException before the router port is called; the returned
        // workspace is discarded, and the router read uses the input id.
        reader.get(input.executionContext(), input.aiWorkspaceId()).orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));
        return new Output(routerPort.read(input.executionContext(), input.aiWorkspaceId(), input.user().id(), input.user().isAdmin()));
    }

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId) {}

    public record Output(WorkspaceRouterState router) {}
}
