package com.mineza.gamma.module.aim.core.ai_workspace.model;

import org.jspecify.annotations.Nullable;

/** A budget: one plan of the workspace's API product. */
public record Budget(
    String id,
    String name,
    @Nullable String status,
    @Nullable Long costBudget,
    @Nullable BudgetPeriod period,
    @Nullable RequestRate requestRate
) {}
