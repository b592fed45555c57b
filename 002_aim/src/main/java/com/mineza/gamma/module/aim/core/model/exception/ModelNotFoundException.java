package com.mineza.gamma.module.aim.core.model.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/** Thrown when a model id does not resolve to a stored record. */
public class ModelNotFoundException extends NotFoundDomainException {

    /**
     * @param id the model id that was not found
     */
    public ModelNotFoundException(String id) {
        // The id is embedded in brackets, for example "Model [abc] not found".
        super("Model [" + id + "] not found");
    }
}
