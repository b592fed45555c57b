package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The probed target is not allowed; the message carries the reason.
 */
public class ProviderTargetNotAllowedException extends ValidationDomainException {

    /**
     * The reason is the whole message, and it comes from the caller.
     */
    public ProviderTargetNotAllowedException(String reason) {
        super(reason, "provider.target.not_allowed");
    }
}
