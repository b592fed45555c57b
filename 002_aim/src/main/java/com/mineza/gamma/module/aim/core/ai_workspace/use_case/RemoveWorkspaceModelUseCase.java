/*
 * Loads the AI workspace and asks the model write domain service to remove the model named by
 * provider key and model key, on behalf of the calling user. It returns the provider list the
 * service hands back. A missing workspace id ends the call with AiWorkspaceNotFoundException
 * before any removal is attempted.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceModelWriteDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

/** Removes a model from an AI workspace. */
@UseCase
@AllArgsConstructor
public class RemoveWorkspaceModelUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceModelWriteDomainService modelWrite;

    public Output execute(Input input) {
        AiWorkspace workspace = requireWorkspace(input.executionContext(), input.aiWorkspaceId());
        // removeModel receives the loaded workspace and the caller's id. Its returned provider
        // list becomes the output as is, so the caller sees the state the service reports after
        // the removal.
        List<LlmProvider> providers = modelWrite.removeModel(
            input.executionContext(),
            input.user().id(),
            workspace,
            input.providerKey(),
            input.modelKey()
        );
        return new Output(providers);
    }

    private AiWorkspace requireWorkspace(ExecutionContext ctx, String aiWorkspaceId) {
        return reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId, String providerKey, String modelKey) {}

    public record Output(List<LlmProvider> providers) {}
}
