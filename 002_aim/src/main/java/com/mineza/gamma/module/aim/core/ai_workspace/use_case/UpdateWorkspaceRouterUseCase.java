/*
 * Replaces an AI workspace's router definition and returns the router state read back after the
 * write. execute checks that the workspace exists, validates the definition, writes it, and then
 * reads the state through the router port. The read receives the user's id and admin flag.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.RouterValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceRouterState;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceRouterPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class UpdateWorkspaceRouterUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final WorkspaceRouterPort routerPort;
    private final RouterValidationDomainService routerValidation;

    public Output execute(Input input) {
        reader.get(input.executionContext(), input.aiWorkspaceId()).orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));
        // Validation runs after the existence check and before the write, so a rejected definition
        // never reaches the router port.
        routerValidation.validate(input.router());
        routerPort.write(input.executionContext(), input.aiWorkspaceId(), input.router(), input.user().id());
        // The output comes from a fresh read rather than from the input definition. Because the
        // read receives the user's admin flag, the returned state can differ depending on who
        // makes the request.
        return new Output(routerPort.read(input.executionContext(), input.aiWorkspaceId(), input.user().id(), input.user().isAdmin()));
    }

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId, RouterDefinition router) {}

    public record Output(WorkspaceRouterState router) {}
}
