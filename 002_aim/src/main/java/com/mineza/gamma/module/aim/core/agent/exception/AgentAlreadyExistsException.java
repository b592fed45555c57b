/*
 * Conflict exception for an agent name that is already taken; it keeps the entity id and always
 * reports the code "agent.already_exists".
 */
package com.mineza.gamma.module.aim.core.agent.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

public class AgentAlreadyExistsException extends ConflictDomainException {

    private final String code;

    public AgentAlreadyExistsException(String entityId) {
        super("An agent with this name already exists", entityId);
        this.code = "agent.already_exists";
    }

    public String code() {
        return code;
    }
}
