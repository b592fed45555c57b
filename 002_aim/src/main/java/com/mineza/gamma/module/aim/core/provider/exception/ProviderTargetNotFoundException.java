package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service's resource did not answer at the provider's address.
 */
public class ProviderTargetNotFoundException extends ValidationDomainException {

    public ProviderTargetNotFoundException(String serviceType) {
        // The code differs from provider.models.not_listed. Here the resource itself did not
        // answer, so the endpoint and API version are suggested.
        super("The " + serviceType + " resource did not answer at this address; check the endpoint and the API version",
            "provider.target.not_found");
    }
}
