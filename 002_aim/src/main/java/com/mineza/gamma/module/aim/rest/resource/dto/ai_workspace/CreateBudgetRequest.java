package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import org.jspecify.annotations.Nullable;

/**
 * Request to create a budget on a workspace: a name, a positive cost cap with its period, and an optional request
 * rate.
 */
public record CreateBudgetRequest(
  @NotBlank String name,
  @Positive long costBudget,
  @NotNull BudgetPeriod period,
  @Valid @Nullable RequestRate requestRate) {}
