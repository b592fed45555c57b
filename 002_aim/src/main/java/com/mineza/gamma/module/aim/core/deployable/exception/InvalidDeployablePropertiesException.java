/*
 * Validation error for invalid deployable properties; it carries only a message.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidDeployablePropertiesException extends ValidationDomainException {

    public InvalidDeployablePropertiesException(String message) {
        super(message);
    }
}
