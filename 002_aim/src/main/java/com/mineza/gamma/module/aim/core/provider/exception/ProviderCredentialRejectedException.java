/*
 * Reports that the service refused the credential. The message is either generated from the
 * service type and HTTP status, or worded by the caller through because. Both forms share the code
 * provider.credential.rejected.
 */
package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service rejected the credential.
 */
public class ProviderCredentialRejectedException extends ValidationDomainException {

    public ProviderCredentialRejectedException(String serviceType, int statusCode) {
        super("The " + serviceType + " service rejected the credential (HTTP " + statusCode + ")", "provider.credential.rejected");
    }

    /**
     * Private, so caller-worded messages are built only through because.
     */
    private ProviderCredentialRejectedException(String message) {
        super(message, "provider.credential.rejected");
    }

    /** A rejection with a message worded by the caller. */
    public static ProviderCredentialRejectedException because(String message) {
        return new ProviderCredentialRejectedException(message);
    }
}
