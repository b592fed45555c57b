/*
 * Both entry points follow one pattern: run the workspace existence check, then delegate to the
 * audit reader port. listEvents returns the port's event names. execute passes the category set,
 * the optional bounds and the paging to the port's search and wraps the resulting page.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceBudgetValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceAuditReaderPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;

/** Searches a workspace's audit trail, optionally narrowed by event category and time window. */
@UseCase
@AllArgsConstructor
public class SearchWorkspaceAuditUseCase {

    private final AiWorkspaceBudgetValidationDomainService budgetValidation;
    private final AiWorkspaceAuditReaderPort auditReader;

    public List<String> listEvents(String aiWorkspaceId, ExecutionContext ctx) {
        budgetValidation.requireWorkspaceExists(ctx, aiWorkspaceId);
        // The port call takes no workspace id, so the list returned is the same for every
        // workspace, and the workspace id is used only for the existence check.
        return auditReader.listEvents();
    }

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        budgetValidation.requireWorkspaceExists(ctx, input.aiWorkspaceId());
        // No paging or window checks happen here, so page, perPage and the bounds reach the port
        // as given.
        return new Output(
            auditReader.search(
                ctx,
                input.aiWorkspaceId(),
                input.events(),
                input.from(),
                input.to(),
                input.page(),
                input.perPage()
            )
        );
    }

    public record Input(
        ExecutionContext executionContext,
        String aiWorkspaceId,
        Set<String> events,
        Optional<Long> from,
        Optional<Long> to,
        int page,
        int perPage
    ) {}

    public record Output(AiWorkspaceAuditReaderPort.Page page) {}
}
