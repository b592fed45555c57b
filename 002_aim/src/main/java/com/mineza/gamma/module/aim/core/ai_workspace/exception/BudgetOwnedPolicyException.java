package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Refuses a router flow step whose policy is owned by the router's budget.
 */
public class BudgetOwnedPolicyException extends ValidationDomainException {

    /**
     * The code lets clients tell a budget-owned policy apart from the other router step refusals.
     */
    public BudgetOwnedPolicyException(final String policy) {
        super(
            "Policy " +
            policy +
            " is owned by the router's budget and cannot be set as a flow step;" +
            " use the budget and request rate limit fields instead.",
            "ai_workspace.router.budget_owned_policy"
        );
    }
}
