/*
 * Validation error for invalid deployable response templates; it carries only a message.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidDeployableResponseTemplatesException extends ValidationDomainException {

    public InvalidDeployableResponseTemplatesException(String message) {
        super(message);
    }
}
