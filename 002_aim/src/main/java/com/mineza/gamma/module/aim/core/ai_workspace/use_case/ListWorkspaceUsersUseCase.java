/*
 * Runs the budget validation service's workspace existence check, then reads one page of members
 * from the user port. It copies that page's members and total count into Output. The paging values
 * are not validated here, so their accepted range is whatever the port accepts.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceBudgetValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceUserPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

/** Lists a page of the users of an AI workspace. */
@UseCase
@AllArgsConstructor
public class ListWorkspaceUsersUseCase {

    private final AiWorkspaceBudgetValidationDomainService budgetValidation;
    private final AiWorkspaceUserPort userPort;

    public Output execute(Input input) {
        // The existence check comes first, and the port query below runs only once it has
        // returned.
        budgetValidation.requireWorkspaceExists(input.executionContext(), input.aiWorkspaceId());

        AiWorkspaceUserPort.Page found = userPort.list(
            input.executionContext(),
            input.aiWorkspaceId(),
            input.page(),
            input.perPage()
        );

        return new Output(found.members(), found.total());
    }

    public record Input(ExecutionContext executionContext, String aiWorkspaceId, int page, int perPage) {}

    /** One page of users, with the {@code total} number of users. */
    public record Output(List<WorkspaceUser> users, long total) {}
}
