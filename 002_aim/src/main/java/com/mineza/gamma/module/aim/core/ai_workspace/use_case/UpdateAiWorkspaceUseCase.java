/*
 * Updates an AI workspace's name, description, version and tags, keeps the default LLM proxy's
 * tags in step, and returns the workspace with its deployment state resolved. execute loads the
 * existing workspace, checks the requested name against it and writes the changes. When tags were
 * supplied, it pushes them to the default proxy. Finally it stamps the default proxy's context
 * path onto the updated workspace before resolving deployment state. The existing workspace, not
 * the updated one, is passed to both the name check and the context path lookup.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceDeploymentStateDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceNameValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaces;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.DefaultLlmProxyProvisionerPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class UpdateAiWorkspaceUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceApimWriterPort writer;
    private final AiWorkspaceNameValidationDomainService nameValidation;
    private final DefaultLlmProxyProvisionerPort proxyProvisioner;
    private final AiWorkspaceDeploymentStateDomainService deploymentStates;

    public Output execute(Input input) {
        AiWorkspace existing = reader
            .get(input.executionContext(), input.aiWorkspaceId())
            .orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        // Runs before the write and is given the untrimmed name, so a rejected name leaves the
        // stored workspace untouched.
        nameValidation.requireAvailable(input.name(), input.executionContext(), existing);

        // The name is trimmed only at this point, so "  Alpha " is stored as "Alpha". Description,
        // version and tags may be null and are passed to the writer as given.
        AiWorkspace updated = writer.updateAiWorkspace(
            input.aiWorkspaceId(),
            input.name().trim(),
            input.description(),
            input.version(),
            input.tags(),
            input.executionContext(),
            input.user().id()
        );

        // Resync the default LLM Proxy's tags with the workspace tags, when tags were given
        // and the workspace has a default LLM Proxy.
        if (input.tags() != null) {
            // Only a null tags value skips this step. An empty list is not null, so it is still
            // pushed to the default proxy. If the workspace has no default proxy, nothing is sent.
            reader.findDefaultLlmProxyId(input.executionContext(), input.aiWorkspaceId())
                .ifPresent(proxyId -> proxyProvisioner.updateTags(proxyId, input.tags(), input.executionContext(), input.user().id()));
        }

        // Stamp the workspace with the default LLM Proxy's context-path before resolving
        // its deployment state.
        return new Output(
            deploymentStates.resolve(
                input.executionContext(),
                AiWorkspaces.withContextPath(updated, reader.findDefaultLlmProxyContextPath(input.executionContext(), existing))
            )
        );
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        String name,
        @Nullable String description,
        @Nullable String version,
        @Nullable List<String> tags
    ) {}

    public record Output(AiWorkspace aiWorkspace) {}
}
