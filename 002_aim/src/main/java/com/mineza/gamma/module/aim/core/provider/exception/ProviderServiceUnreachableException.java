package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service could not be reached. Carries the cause when one is given.
 */
public class ProviderServiceUnreachableException extends ValidationDomainException {

    public ProviderServiceUnreachableException(String serviceType, String reason, Throwable cause) {
        // reason follows the colon as given.
        this("The " + serviceType + " service could not be reached: " + reason, cause);
    }

    /**
     * A null cause is skipped. Throwable.initCause(null) would still count as setting the cause,
     * and any later initCause would then throw IllegalStateException.
     */
    private ProviderServiceUnreachableException(String message, Throwable cause) {
        super(message, "provider.service.unreachable");
        if (cause != null) {
            initCause(cause);
        }
    }

    /** An unreachable service with a message worded by the caller. */
    public static ProviderServiceUnreachableException because(String message, Throwable cause) {
        return new ProviderServiceUnreachableException(message, cause);
    }
}
