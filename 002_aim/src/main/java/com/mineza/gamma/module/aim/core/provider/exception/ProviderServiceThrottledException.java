package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The service asked the caller to slow down.
 */
public class ProviderServiceThrottledException extends ValidationDomainException {

    /**
     * Use this form when only the service type is known; because() takes a full message instead.
     */
    public ProviderServiceThrottledException(String serviceType) {
        super("The " + serviceType + " service is rate-limiting this credential; try again shortly", "provider.service.throttled");
    }

    /**
     * The boolean is never read. It only gives this constructor a signature distinct from the
     * public String one, which builds its own text from a service type.
     */
    private ProviderServiceThrottledException(String message, boolean worded) {
        super(message, "provider.service.throttled");
    }

    /** A throttle with a message worded by the caller. */
    public static ProviderServiceThrottledException because(String message) {
        return new ProviderServiceThrottledException(message, true);
    }
}
