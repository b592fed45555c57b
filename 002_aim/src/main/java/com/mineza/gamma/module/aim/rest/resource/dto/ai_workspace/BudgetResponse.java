/*
 * Copies a core Budget into a response record field by field. Period and requestRate are passed
 * through as the core types, so their JSON shape follows those types.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;

import org.jspecify.annotations.Nullable;

/**
 * A budget as exposed by the REST API, built from the core {@link Budget}.
 */
public record BudgetResponse(
  String id,
  String name,
  @Nullable String status,
  @Nullable Long costBudget,
  @Nullable BudgetPeriod period,
  @Nullable RequestRate requestRate) {

  /**
   * Nullable fields such as status or costBudget stay null when the budget lacks them, and no
   * defaults are filled in.
   */
  public static BudgetResponse from(Budget budget) {
    return new BudgetResponse(
      budget.id(),
      budget.name(),
      budget.status(),
      budget.costBudget(),
      budget.period(),
      budget.requestRate()
    );
  }
}
