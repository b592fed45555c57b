/*
 * Not-found error for a plan whose detail joins the plan id and the api id, e.g. "p1 (api: a1)".
 */
package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class LlmPlanNotFoundException extends NotFoundDomainException {

    public LlmPlanNotFoundException(String planId, String apiId) {
        super("LLM proxy plan not found.", planId + " (api: " + apiId + ")");
    }
}
