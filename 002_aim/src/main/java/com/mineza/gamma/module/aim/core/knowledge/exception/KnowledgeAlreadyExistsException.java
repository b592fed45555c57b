/*
 * Conflict exception for a knowledge key already present in an environment, carrying that key in
 * its message and a fixed error code.
 */
package com.mineza.gamma.module.aim.core.knowledge.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

public class KnowledgeAlreadyExistsException extends ConflictDomainException {

    private final String code;

    public KnowledgeAlreadyExistsException(String entityId) {
        super("A knowledge entry with id '" + entityId + "' already exists in this environment.", entityId);
        // The code is the same for every instance; only the message and id vary.
        this.code = "knowledge.already-exists";
    }

    public String code() {
        return code;
    }
}
