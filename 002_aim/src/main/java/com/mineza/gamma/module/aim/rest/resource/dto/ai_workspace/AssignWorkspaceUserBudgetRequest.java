package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import jakarta.validation.constraints.NotBlank;

/**
 * Request to move a workspace member onto another budget.
 */
public record AssignWorkspaceUserBudgetRequest(@NotBlank String budgetId) {}
