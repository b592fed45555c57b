package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import org.jspecify.annotations.Nullable;

/**
 * Request to update an existing budget: its name and limits, all provided.
 */
public record UpdateBudgetRequest(
  @NotBlank String name,
  @Positive long costBudget,
  @NotNull BudgetPeriod period,
  @Valid @Nullable RequestRate requestRate) {}
