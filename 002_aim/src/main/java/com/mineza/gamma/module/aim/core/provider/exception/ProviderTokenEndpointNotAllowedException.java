package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A service account's token endpoint is not allowed; refused before the outbound call.
 */
public class ProviderTokenEndpointNotAllowedException extends ValidationDomainException implements ProviderPreEgressRefusal {

    /**
     * This is a ProviderPreEgressRefusal, so the endpoint is refused before any token request is
     * sent.
     */
    public ProviderTokenEndpointNotAllowedException(String message) {
        super(message, "provider.credential.token_endpoint_not_allowed");
    }
}
