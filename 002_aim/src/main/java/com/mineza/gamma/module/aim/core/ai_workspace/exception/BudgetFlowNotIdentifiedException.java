package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/**
 * Raised when the flow of a budget's plan cannot be identified: its cost budget step is gone and the
 * plan has other flows, so the flow is refused rather than guessed.
 */
public class BudgetFlowNotIdentifiedException extends ConflictDomainException {

    /**
     * Raised instead of picking one of several flows. Restoring the step, or leaving a single
     * flow, makes the flow identifiable again.
     */
    public BudgetFlowNotIdentifiedException(final String budgetId) {
        super(
            "The flow of budget " +
            budgetId +
            " cannot be identified: its cost budget step was removed outside the AI Workspace and" +
            " the plan has other flows. Restore the step, or leave the plan with a single flow, before saving.",
            budgetId
        );
    }
}
