package com.mineza.gamma.module.aim.core.ai_workspace.model;

/** The cost spent over the period of the member's budget. */
public record WorkspaceUserBudgetSpend(BudgetPeriod period, double cost) {}
