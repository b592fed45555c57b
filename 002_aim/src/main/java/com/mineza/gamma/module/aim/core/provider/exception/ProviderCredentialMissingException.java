package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A provider other than a custom one was given no credential.
 */
public class ProviderCredentialMissingException extends ValidationDomainException {

    /**
     * The message is the same whichever provider type triggered it.
     */
    public ProviderCredentialMissingException() {
        super("Select a credential: only a custom provider can have none.", "provider.credential.missing");
    }
}
