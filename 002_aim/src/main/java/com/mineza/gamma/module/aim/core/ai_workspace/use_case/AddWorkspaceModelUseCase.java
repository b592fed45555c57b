/*
 * Adds one LLM provider as a model of an AI workspace. It loads the workspace, has the managed
 * provider access service require that the provider is visible to the user, and then passes the
 * write to the model write service. It returns the provider list that the write gives back. The
 * workspace's current models reach the visibility check only through a supplier, so that service
 * decides whether and when they are listed.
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
 * Adds one model to the workspace, after checking that the provider is visible to the user,
 * as {@link AddWorkspaceModelsUseCase} does for a batch.
 */
@UseCase
@RequiredArgsConstructor
public class AddWorkspaceModelUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceModelWriteDomainService modelWrite;
    private final ManagedLlmProviderAccessDomainService managedProviderAccess;

    public Output execute(Input input) {
        var workspace = requireWorkspace(input.executionContext(), input.aiWorkspaceId());
        // The provider is wrapped in a one-element list so the same check as the batch case
        // applies. The check runs before addModel, so if it throws, nothing is written.
        managedProviderAccess.requireVisible(
            List.of(input.provider()),
            () -> modelWrite.listModels(input.executionContext(), workspace),
            input.executionContext().getEnvironmentId(),
            input.user()
        );
        // The user id, not the whole User, goes to the write, along with the workspace already
        // loaded above.
        List<LlmProvider> providers = modelWrite.addModel(
            input.executionContext(),
            input.user().id(),
            workspace,
            input.provider()
        );
        return new Output(providers);
    }

    /**
     * Throws AiWorkspaceNotFoundException when the reader returns an empty Optional. The returned
     * workspace is shared by the visibility check and the write.
     */
    private AiWorkspace requireWorkspace(ExecutionContext ctx, String aiWorkspaceId) {
        return reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        LlmProvider provider
    ) {}

    public record Output(List<LlmProvider> providers) {}
}
