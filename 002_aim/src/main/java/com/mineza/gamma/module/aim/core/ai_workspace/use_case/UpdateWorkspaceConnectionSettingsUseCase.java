/*
 * Loads an AI workspace, reads its current connection settings, stores the new shared
 * configuration through the connection settings service, and passes both the old and the new value
 * to the audit port. The read must come before update, because otherwise the audit could not see
 * the value that was replaced.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceConnectionSettingsDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceConnectionSettings;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceAuditPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Map;

import lombok.RequiredArgsConstructor;

/** Sets the workspace sharedConfiguration and audits the change. */
@UseCase
@RequiredArgsConstructor
public class UpdateWorkspaceConnectionSettingsUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceConnectionSettingsDomainService connectionSettings;
    private final AiWorkspaceAuditPort audit;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        // A missing workspace throws here, before any settings are read or written, so no audit
        // entry is produced.
        AiWorkspace workspace = reader.get(ctx, input.aiWorkspaceId()).orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        WorkspaceConnectionSettings previous = connectionSettings.get(ctx, workspace);
        // The value returned by update, not the raw input map, is what gets audited and returned
        // to the caller.
        WorkspaceConnectionSettings current = connectionSettings.update(ctx, input.user().id(), workspace, input.sharedConfiguration());
        // Uses workspace.id() from the loaded workspace for the audit rather than the id taken
        // from the request.
        audit.connectionSettingsUpdated(ctx, input.user().id(), workspace.id(), previous, current);
        return new Output(current);
    }

    /**
     * sharedConfiguration is an untyped map that this use case hands to the domain service without
     * inspecting its keys or values.
     */
    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        Map<String, Object> sharedConfiguration
    ) {}

    public record Output(WorkspaceConnectionSettings connectionSettings) {}
}
