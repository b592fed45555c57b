/*
 * Reads and writes a workspace's router, which is stored on each budget plan's managed flow.
 * Reading takes the first budget's router as the workspace's router and reports every later budget
 * whose router differs as a divergence. Writing pushes one router onto all budgets through the
 * budget writer, which removes any divergence. The first budget is the oldest non-closed plan, in
 * the reader's order.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDivergence;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceRouterState;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.BudgetApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceRouterPort;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The workspace router lives on the budget plans' managed flows: the first budget (the Default one)
 * holds the workspace's router, and budgets routed otherwise are its divergences. Parameters are
 * named as the callers pass them.
 */
@Component
@RequiredArgsConstructor
public class BudgetWorkspaceRouter implements WorkspaceRouterPort {

    private final AiWorkspaceApimReaderPort reader;
    private final BudgetApimWriterPort budgetWriter;

    @Override
    public WorkspaceRouterState read(ExecutionContext ctx, String aiWorkspaceId, String userId, boolean isAdmin) {
        var budgets = reader.findAllBudgets(ctx, aiWorkspaceId, userId, isAdmin);
        // With no budgets there is nowhere to hold a router, so the state is empty.
        if (budgets.isEmpty()) {
            return new WorkspaceRouterState(RouterDefinition.empty(), List.of());
        }
        var routing = reader.getBudgetRouting(ctx, aiWorkspaceId, budgets.stream().map(Budget::id).toList());
        var router = routing.getOrDefault(budgets.getFirst().id(), RouterDefinition.empty());
        var divergences = budgets
            .stream()
            .skip(1)
            .filter(budget -> !router.equals(routing.getOrDefault(budget.id(), RouterDefinition.empty())))
            .map(budget -> new RouterDivergence(budget.id(), budget.name(), routing.get(budget.id())))
            .toList();
        return new WorkspaceRouterState(router, divergences);
    }

    /** Writes the router on every budget of the workspace. */
    @Override
    public void write(ExecutionContext ctx, String aiWorkspaceId, RouterDefinition router, String userId) {
        // The admin flag is passed as true. The reader's budget list does not depend on it either
        // way.
        var budgetIds = reader.findAllBudgets(ctx, aiWorkspaceId, userId, true).stream().map(Budget::id).toList();
        budgetWriter.updateRoutingForBudgets(aiWorkspaceId, budgetIds, router, ctx, userId);
    }
}
