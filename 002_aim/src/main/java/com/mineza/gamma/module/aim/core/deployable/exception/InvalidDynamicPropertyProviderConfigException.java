/*
 * Validation error for an invalid dynamic property provider configuration; it carries only a
 * message.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidDynamicPropertyProviderConfigException extends ValidationDomainException {

    public InvalidDynamicPropertyProviderConfigException(String message) {
        super(message);
    }
}
