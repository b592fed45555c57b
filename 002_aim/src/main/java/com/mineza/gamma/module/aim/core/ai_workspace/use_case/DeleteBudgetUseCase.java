/*
 * Deletes a budget from an AI workspace but never its last one. It confirms that the workspace
 * exists, lists all of its budgets, and refuses when one or none remain. Otherwise it asks the
 * budget writer to delete the given budget.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.LastBudgetDeletionException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.BudgetApimWriterPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class DeleteBudgetUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final BudgetApimWriterPort budgetWriter;

    public void execute(Input input) {
        reader
            .get(input.executionContext(), input.aiWorkspaceId())
            .orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));
        // The list is read with the caller's id and the flag true, and only its size is used.
        List<Budget> budgets = reader.findAllBudgets(
            input.executionContext(),
            input.aiWorkspaceId(),
            input.user().id(),
            true
        );
        // For example, budgets [b1, b2] let the delete go ahead. [b1] or an empty list throws
        // LastBudgetDeletionException before the writer is called.
        if (budgets.size() <= 1) {
            throw new LastBudgetDeletionException(input.aiWorkspaceId());
        }
        budgetWriter.deleteBudget(
            input.aiWorkspaceId(),
            input.budgetId(),
            input.executionContext(),
            input.user().id()
        );
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        String budgetId
    ) {}
}
