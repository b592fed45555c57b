/*
 * Tells the user the service has no model listing at the configured address. It points them to the
 * base URL or to declaring models by hand, under code provider.models.not_listed.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service does not list models at the provider's address.
 */
public class ProviderModelsNotListedException extends ValidationDomainException {

    public ProviderModelsNotListedException(String serviceType) {
        super(
            "The " +
            serviceType +
            " service does not list models at this address; check the base URL, or declare the models by hand",
            "provider.models.not_listed"
        );
    }
}
