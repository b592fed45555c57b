package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.DefaultBudget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Driven port: Budget-plan mutations. */
public interface BudgetApimWriterPort {
  /** Create the Default-Budget plan (routed by {@code defaultRouter}); returns its id. */
  String createDefaultBudgetPlan(
    String aiWorkspaceId,
    DefaultBudget defaultBudget,
    RouterDefinition defaultRouter,
    ExecutionContext context,
    String actorUserId
  );

  /**
   * Create one Budget plan. {@code requestRate} may be null.
   */
  Budget createBudget(
    String aiWorkspaceId,
    String name,
    long costBudget,
    BudgetPeriod period,
    @Nullable RequestRate requestRate,
    RouterDefinition router,
    ExecutionContext context,
    String actorUserId
  );

  /**
   * Update a Budget plan. {@code requestRate} may be null.
   */
  Budget updateBudget(
    String aiWorkspaceId,
    String budgetPlanId,
    String name,
    long costBudget,
    BudgetPeriod period,
    @Nullable RequestRate requestRate,
    ExecutionContext context,
    String actorUserId
  );

  /** Set the router on the given Budget plans. */
  void updateRoutingForBudgets(
    String aiWorkspaceId,
    List<String> budgetPlanIds,
    RouterDefinition router,
    ExecutionContext context,
    String actorUserId
  );

  /**
   * Align the counters of the given Budget plans.
   */
  void alignBudgetCounters(String aiWorkspaceId, List<String> budgetPlanIds, ExecutionContext context, String actorUserId);

  /** Deploy an API Product. */
  void deployApiProduct(String apiProductId, ExecutionContext context, String actorUserId);

  /** Delete one Budget plan. */
  void deleteBudget(String aiWorkspaceId, String budgetPlanId, ExecutionContext context, String actorUserId);
}
