package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The credential carries a value or a header name holding characters an HTTP header cannot carry; the pair is refused before the
 * outbound call.
 */
public class ProviderCredentialInvalidHeaderException extends ValidationDomainException implements ProviderPreEgressRefusal {

    /**
     * The constructor takes no arguments, so the message never echoes the offending value or
     * header name. It only tells the user the credential's owner must edit it.
     */
    public ProviderCredentialInvalidHeaderException() {
        super(
            "This credential cannot be sent as an HTTP header: its value or header name holds characters a header cannot"
            + " carry. Its owner has to edit it.",
            "provider.credential.invalid_header"
        );
    }
}
