/*
 * Validation error for an invalid deployable request; it carries only a message.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidDeployableRequestException extends ValidationDomainException {

    public InvalidDeployableRequestException(String message) {
        super(message);
    }
}
