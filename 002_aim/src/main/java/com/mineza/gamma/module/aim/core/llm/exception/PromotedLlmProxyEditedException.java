/*
 * Validation error with the fixed code llm.promotion.edited, for a promoted proxy that cannot be
 * deployed while an edit is in progress.
 */
package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class PromotedLlmProxyEditedException extends ValidationDomainException {

    public PromotedLlmProxyEditedException() {
        super(
            "This LLM proxy was promoted from another environment and is being edited right now. Deploy it again once the edit is saved.",
            "llm.promotion.edited"
        );
    }
}
