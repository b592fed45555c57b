/*
 * Checks that the AI workspace exists, then asks the reader port for one page of its budgets,
 * passing the caller's id and admin flag along with the paging values. The port does the filtering
 * and paging, and this class only wraps the Page it returns in Output.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Lists a page of the budgets of an AI workspace.
 */
@UseCase
@AllArgsConstructor
public class ListBudgetsUseCase {

    private final AiWorkspaceApimReaderPort reader;

    public Output execute(Input input) {
        // The workspace found here is discarded. The lookup only makes a missing id fail with
        // AiWorkspaceNotFoundException before any budget query runs.
        reader
            .get(input.executionContext(), input.aiWorkspaceId())
            .orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        boolean isAdmin = input.user().isAdmin();
        return new Output(
            reader.listBudgets(
                input.executionContext(),
                input.aiWorkspaceId(),
                input.user().id(),
                isAdmin,
                input.page(),
                input.perPage()
            )
        );
    }

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId, int page, int perPage) {}

    public record Output(Page<Budget> budgets) {}
}
