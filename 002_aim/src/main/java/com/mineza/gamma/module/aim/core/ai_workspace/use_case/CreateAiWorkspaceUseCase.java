/*
 * Creates an AI workspace. The name is checked first, and the write service then creates the
 * workspace from the command, recording the creating user's id.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceNameValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceWriteDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceCreated;
import com.mineza.gamma.module.aim.core.ai_workspace.model.CreateAiWorkspaceCommand;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Creates a workspace once its name is checked to be available
 * (see {@link AiWorkspaceWriteDomainService#create}).
 */
@UseCase
@RequiredArgsConstructor
public class CreateAiWorkspaceUseCase {

    private final AiWorkspaceNameValidationDomainService nameValidation;
    private final AiWorkspaceWriteDomainService writeDomainService;

    public Output execute(Input input) {
        // The name check runs before create, so if it throws, no workspace is written. The last
        // argument is passed as null here.
        nameValidation.requireAvailable(input.command().name(), input.executionContext(), null);
        AiWorkspaceCreated created = writeDomainService.create(
            input.command(),
            input.executionContext(),
            input.user().id()
        );
        return new Output(created);
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        CreateAiWorkspaceCommand command
    ) {}

    public record Output(AiWorkspaceCreated created) {}
}
