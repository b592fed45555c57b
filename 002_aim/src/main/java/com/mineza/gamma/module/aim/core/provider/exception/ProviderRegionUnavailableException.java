package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The model's region is not the one the provider is set to.
 */
public class ProviderRegionUnavailableException extends ValidationDomainException {

    /**
     * The caller words the message; only the code is fixed.
     */
    public ProviderRegionUnavailableException(String message) {
        super(message, "provider.region.unavailable");
    }
}
