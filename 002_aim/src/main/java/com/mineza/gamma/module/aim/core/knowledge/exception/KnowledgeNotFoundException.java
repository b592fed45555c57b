/*
 * Not-found exception for a knowledge id, with the id embedded in its message.
 */
package com.mineza.gamma.module.aim.core.knowledge.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class KnowledgeNotFoundException extends NotFoundDomainException {

    public KnowledgeNotFoundException(String id) {
        super("Knowledge [" + id + "] not found");
    }
}
