package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A service account credential that does not carry the shape Google issues; refused before the outbound call.
 */
public class ProviderServiceAccountMalformedException extends ValidationDomainException implements ProviderPreEgressRefusal {

    /**
     * This is a ProviderPreEgressRefusal, so the shape is judged locally before any outbound call.
     * The message comes from the caller.
     */
    public ProviderServiceAccountMalformedException(String message) {
        super(message, "provider.credential.service_account_malformed");
    }
}
