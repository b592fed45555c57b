/*
 * Resolves the workspace through the reader, throwing AiWorkspaceNotFoundException for an unknown
 * id, then asks the connection-settings domain service to build the settings from the loaded
 * workspace object rather than from its id. The lookup is factored into requireWorkspace, the only
 * place the reader is used.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceConnectionSettingsDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceConnectionSettings;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

// Reads the connection settings of an AI workspace.
@UseCase
@AllArgsConstructor
public class GetWorkspaceConnectionSettingsUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceConnectionSettingsDomainService connectionSettings;

    public Output execute(Input input) {
        var workspace = requireWorkspace(input.executionContext(), input.aiWorkspaceId());
        return new Output(connectionSettings.get(input.executionContext(), workspace));
    }

    /**
     * Returns the workspace itself, not just an existence check, because the domain service's get
     * takes the full AiWorkspace.
     */
    private AiWorkspace requireWorkspace(ExecutionContext ctx, String aiWorkspaceId) {
        return reader
            .get(ctx, aiWorkspaceId)
            .orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    public record Input(ExecutionContext executionContext, String aiWorkspaceId) {}

    public record Output(WorkspaceConnectionSettings connectionSettings) {}
}
