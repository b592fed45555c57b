package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service denied the credential a permission it needs; the message is worded by the caller.
 */
public class ProviderCredentialPermissionDeniedException extends ValidationDomainException {

    /**
     * The message passes through unchanged. Only the error code is fixed here.
     */
    public ProviderCredentialPermissionDeniedException(String message) {
        super(message, "provider.credential.permission_denied");
    }
}
