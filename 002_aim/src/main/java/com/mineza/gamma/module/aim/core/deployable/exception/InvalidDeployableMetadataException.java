/*
 * Validation error for invalid deployable metadata; it carries only a message.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidDeployableMetadataException extends ValidationDomainException {

    public InvalidDeployableMetadataException(String message) {
        super(message);
    }
}
