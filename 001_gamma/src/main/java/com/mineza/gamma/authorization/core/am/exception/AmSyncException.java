package com.mineza.gamma.authorization.core.am.exception;

import io.gravitee.apim.core.exception.TechnicalDomainException;

/** AM sync failed for a technical reason. */
public class AmSyncException extends TechnicalDomainException {

    /**
     * Keeps the underlying technical failure as the cause, so its stack trace survives.
     */
    public AmSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
