/*
 * Signals a missing budget with a fixed message, passing the looked-up id separately.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class BudgetNotFoundException extends NotFoundDomainException {

    public BudgetNotFoundException(String id) {
        super("Budget not found.", id);
    }
}
