package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The model's publisher is not among those the provider's publisher selection includes.
 */
public class ProviderPublisherUnavailableException extends ValidationDomainException {

    /**
     * The caller words the message, including which publishers are available.
     */
    public ProviderPublisherUnavailableException(String message) {
        super(message, "provider.publisher.unavailable");
    }
}
