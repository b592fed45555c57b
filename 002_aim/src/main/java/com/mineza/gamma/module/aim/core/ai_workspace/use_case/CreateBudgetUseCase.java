/*
 * Creates a budget in an AI workspace. It confirms that the workspace exists, reads the
 * workspace's current router definition, and hands the budget fields together with that router to
 * the budget writer. It returns the budget the writer creates.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.BudgetApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceRouterPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class CreateBudgetUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final BudgetApimWriterPort budgetWriter;
    private final WorkspaceRouterPort routerPort;

    public Output execute(Input input) {
        // Only the existence check matters here; the loaded workspace is discarded, and a missing
        // one throws AiWorkspaceNotFoundException.
        requireWorkspace(input.executionContext(), input.aiWorkspaceId());
        // The router is read with the caller's id and the flag true. Only its RouterDefinition is
        // kept and passed unchanged to the budget writer.
        RouterDefinition router = routerPort
            .read(input.executionContext(), input.aiWorkspaceId(), input.user().id(), true)
            .router();

        // The workspace id, name, cost, period and optional request rate are passed exactly as
        // received, with no checks in this class.
        Budget budget = budgetWriter.createBudget(
            input.aiWorkspaceId(),
            input.name(),
            input.costBudget(),
            input.period(),
            input.requestRate(),
            router,
            input.executionContext(),
            input.user().id()
        );
        return new Output(budget);
    }

    private void requireWorkspace(ExecutionContext ctx, String aiWorkspaceId) {
        reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId,
        String name,
        long costBudget,
        BudgetPeriod period,
        @Nullable @Valid RequestRate requestRate
    ) {}

    public record Output(Budget budget) {}
}
