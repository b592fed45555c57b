/*
 * Replaces one provider, selected by providerKey, in an AI workspace and returns the full provider
 * list from the model write service. The workspace is loaded first, so the write service receives
 * the whole workspace object rather than just its id.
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

import lombok.RequiredArgsConstructor;

/** Replaces one provider and returns the resulting provider list. */
@UseCase
@RequiredArgsConstructor
public class UpdateWorkspaceProviderUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceModelWriteDomainService modelWrite;

    public Output execute(Input input) {
        AiWorkspace workspace = requireWorkspace(input.executionContext(), input.aiWorkspaceId());
        // providerKey chooses which provider to replace and provider is its new value. The list
        // returned to the caller is this call's result and is not read again from storage.
        List<LlmProvider> providers = modelWrite.replaceProvider(
            input.executionContext(),
            input.user().id(),
            workspace,
            input.providerKey(),
            input.provider()
        );
        return new Output(providers);
    }

    /**
     * Turns a missing workspace into AiWorkspaceNotFoundException carrying the requested id,
     * before any write is attempted.
     */
    private AiWorkspace requireWorkspace(ExecutionContext ctx, String aiWorkspaceId) {
        return reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        String providerKey,
        LlmProvider provider
    ) {}

    public record Output(List<LlmProvider> providers) {}
}
