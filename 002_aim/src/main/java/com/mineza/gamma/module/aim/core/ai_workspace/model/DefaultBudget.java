/*
 * Bean Validation rules: cost budget above zero, a period set, and a request rate validated in
 * turn when present.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import org.jspecify.annotations.Nullable;

public record DefaultBudget(@Positive long costBudget, @NotNull BudgetPeriod period, @Valid @Nullable RequestRate requestRate) {}
