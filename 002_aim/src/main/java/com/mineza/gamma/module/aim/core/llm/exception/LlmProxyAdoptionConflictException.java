package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/**
 * Thrown when an LLM proxy cannot be adopted because its entity id is
 * already used in the same environment.
 */
public class LlmProxyAdoptionConflictException extends ConflictDomainException {

    public LlmProxyAdoptionConflictException(String llmProxyId, String entityId) {
        // Both ids are concatenated as-is, so a null prints "null"; the entity id is also passed
        // as the second argument.
        super(
            "LLM proxy '" + llmProxyId + "' cannot be adopted: entity id '" + entityId + "' is already used in this environment.",
            entityId
        );
    }
}
