/*
 * Guards an AI workspace and its budgets using only the reader port: one check throws
 * AiWorkspaceNotFoundException when the workspace id does not resolve, and the other throws
 * BudgetNotFoundException when the budget id is not among the budgets listed for that workspace.
 * The two checks are independent, and neither calls the other.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.domain_service;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.BudgetNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Objects;

import lombok.AllArgsConstructor;

@DomainService
@AllArgsConstructor
public class AiWorkspaceBudgetValidationDomainService {

    private final AiWorkspaceApimReaderPort reader;

    public void requireWorkspaceExists(ExecutionContext ctx, String aiWorkspaceId) {
        reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    public void requireBudgetBelongsToWorkspace(
        ExecutionContext ctx,
        User actor,
        String aiWorkspaceId,
        String budgetId
    ) {
        // Budgets are listed with the actor's id and admin flag, so a budget missing from the list
        // for this actor fails the same way as one that does not exist. Objects.equals also lets a
        // null budgetId match only a budget whose id is null.
        boolean belongs = reader
            .findAllBudgets(ctx, aiWorkspaceId, actor.id(), actor.isAdmin())
            .stream()
            .map(Budget::id)
            .anyMatch(id -> Objects.equals(id, budgetId));
        if (!belongs) {
            throw new BudgetNotFoundException(budgetId);
        }
    }
}
