/*
 * Updates one budget of an AI workspace after confirming the workspace exists, and returns the
 * budget produced by the writer. All budget fields, including cost, period and the optional
 * request rate, go to the budget writer in a single call together with the acting user's id.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.BudgetApimWriterPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class UpdateBudgetUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final BudgetApimWriterPort budgetWriter;

    public Output execute(Input input) {
        // The workspace is only checked for existence. A missing id raises
        // AiWorkspaceNotFoundException before the writer is called, so no budget write is
        // attempted for an unknown workspace.
        reader
            .get(input.executionContext(), input.aiWorkspaceId())
            .orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        Budget budget = budgetWriter.updateBudget(
            input.aiWorkspaceId(),
            input.budgetId(),
            input.name(),
            input.costBudget(),
            input.period(),
            input.requestRate(),
            input.executionContext(),
            input.user().id()
        );
        return new Output(budget);
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        String budgetId,
        String name,
        long costBudget,
        BudgetPeriod period,
        @Valid @Nullable RequestRate requestRate
    ) {}

    public record Output(Budget budget) {}
}
