package com.mineza.gamma.module.aim.core.model.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/** Thrown when a model cannot be deleted because LLM proxies still reference it. */
public class ModelInUseException extends ConflictDomainException {

    private final String code;

    /**
     * @param modelId the id of the model that is referenced by at least one LLM proxy
     */
    public ModelInUseException(String modelId) {
        super("This model is referenced by one or more LLM proxies and cannot be deleted.", modelId);
        // A fixed machine-readable code, exposed through code(), that lets callers tell this
        // conflict apart from other conflicts.
        this.code = "model.in_use";
    }

    public String code() {
        return code;
    }
}
