/*
 * Loads one workspace by id, failing with AiWorkspaceNotFoundException when it is absent, attaches
 * the context path of its default LLM proxy through AiWorkspaces.withContextPath, and hands the
 * result to the deployment-state domain service, whose output is returned. The context-path lookup
 * takes the already-loaded workspace, so the order of the two reader calls is fixed.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceDeploymentStateDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaces;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Optional;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetAiWorkspaceUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceDeploymentStateDomainService deploymentStates;

    public Output execute(Input input) {
        // This method does not reject a workspace without a default proxy; the possibly empty
        // Optional is handed to withContextPath as is.
        var aiWorkspace = reader
            .get(input.executionContext(), input.aiWorkspaceId())
            .orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));
        // Context path of the workspace's default LLM proxy, if any.
        Optional<String> contextPath = reader.findDefaultLlmProxyContextPath(input.executionContext(), aiWorkspace);
        // Resolve the deployment state of the workspace before returning it.
        return new Output(deploymentStates.resolve(input.executionContext(), AiWorkspaces.withContextPath(aiWorkspace, contextPath)));
    }

    public record Input(ExecutionContext executionContext, String aiWorkspaceId) {}

    public record Output(AiWorkspace aiWorkspace) {}
}
