package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service refused to list its models without a credential: a credential is needed, not a different one.
 */
public class ProviderCredentialRequiredException extends ValidationDomainException {

    /**
     * The code differs from provider.credential.rejected: here no credential was sent at all, so
     * the user should attach one rather than swap it.
     */
    public ProviderCredentialRequiredException(String serviceType, int statusCode) {
        super(
            "This provider needs a credential to list its models (the " + serviceType + " service answered HTTP " + statusCode + ").",
            "provider.credential.required"
        );
    }
}
