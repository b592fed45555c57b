/*
 * Conflict error for an entity id already taken in the environment; the same id is also passed as
 * the detail.
 */
package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

public class LlmProxyAlreadyExistsException extends ConflictDomainException {

    public LlmProxyAlreadyExistsException(String entityId) {
        super("An LLM proxy with entity id '" + entityId + "' already exists in this environment.", entityId);
    }
}
