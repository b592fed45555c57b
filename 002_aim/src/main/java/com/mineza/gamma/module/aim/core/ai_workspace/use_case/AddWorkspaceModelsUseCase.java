/*
 * Adds a batch of LLM providers as models of an AI workspace. It loads the workspace, requires
 * through the managed provider access service that every given provider is visible to the user,
 * and then writes them in one addModels call. It returns the provider list that the write
 * produces. Current workspace models are offered to the check lazily through a supplier rather
 * than listed up front.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceModelWriteDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderAccessDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Adds one or more models to the workspace, after checking that the providers are visible to
 * the user.
 */
@UseCase
@RequiredArgsConstructor
public class AddWorkspaceModelsUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceModelWriteDomainService modelWrite;
    private final ManagedLlmProviderAccessDomainService managedProviderAccess;

    public Output execute(Input input) {
        var workspace = requireWorkspace(input.executionContext(), input.aiWorkspaceId());
        // The whole input list is checked in one call before anything is written, so if the check
        // throws for any provider, none of the batch is added.
        managedProviderAccess.requireVisible(
            input.providers(),
            () -> modelWrite.listModels(input.executionContext(), workspace),
            input.executionContext().getEnvironmentId(),
            input.user()
        );
        List<LlmProvider> providers = modelWrite.addModels(
            input.executionContext(),
            input.user().id(),
            workspace,
            input.providers()
        );
        return new Output(providers);
    }

    /**
     * Turns an empty result from the reader into AiWorkspaceNotFoundException, so both later steps
     * always get a loaded workspace.
     */
    private AiWorkspace requireWorkspace(ExecutionContext ctx, String aiWorkspaceId) {
        return reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        List<LlmProvider> providers
    ) {}

    public record Output(List<LlmProvider> providers) {}
}
