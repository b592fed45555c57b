/*
 * Not-found error for an LLM proxy, carrying the missing proxy id as the detail.
 */
package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class LlmProxyNotFoundException extends NotFoundDomainException {

    public LlmProxyNotFoundException(String id) {
        super("LLM proxy not found.", id);
    }
}
