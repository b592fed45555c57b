package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service is not enabled for the project.
 */
public class ProviderServiceDisabledException extends ValidationDomainException {

    /**
     * The caller words the message; only the code is fixed.
     */
    public ProviderServiceDisabledException(String message) {
        super(message, "provider.service.disabled");
    }
}
