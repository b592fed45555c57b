package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service could not find the Project ID.
 */
public class ProviderProjectNotFoundException extends ValidationDomainException {

    /**
     * The wording is left to the caller; only the code is fixed.
     */
    public ProviderProjectNotFoundException(String message) {
        super(message, "provider.project.not_found");
    }
}
