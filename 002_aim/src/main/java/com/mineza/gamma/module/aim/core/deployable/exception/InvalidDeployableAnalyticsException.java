/*
 * Validation error for invalid deployable analytics settings; it carries only a message.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidDeployableAnalyticsException extends ValidationDomainException {

    public InvalidDeployableAnalyticsException(String message) {
        super(message);
    }
}
