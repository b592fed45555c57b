/*
 * Resolves the AI workspace by id and hands the whole workspace object to the model write domain
 * service. The service's provider list, each provider with its models, is returned unchanged. A
 * missing id stops the call with AiWorkspaceNotFoundException before the domain service is
 * reached.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceModelWriteDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

/** Lists the LLM providers and models of an AI workspace. */
@UseCase
@AllArgsConstructor
public class ListWorkspaceModelsUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceModelWriteDomainService modelWrite;

    public Output execute(Input input) {
        AiWorkspace workspace = requireWorkspace(input.executionContext(), input.aiWorkspaceId());
        // listModels takes the loaded AiWorkspace rather than its id, so the lookup in
        // requireWorkspace has to run first.
        return new Output(modelWrite.listModels(input.executionContext(), workspace));
    }

    /**
     * Turns an empty reader result into AiWorkspaceNotFoundException carrying the requested id.
     */
    private AiWorkspace requireWorkspace(ExecutionContext ctx, String aiWorkspaceId) {
        return reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    public record Input(ExecutionContext executionContext, String aiWorkspaceId) {}

    public record Output(List<LlmProvider> providers) {}
}
