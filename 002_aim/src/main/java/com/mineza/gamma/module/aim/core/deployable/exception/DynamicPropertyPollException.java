/*
 * Validation error for a failed dynamic property poll. The code supplied by the caller replaces
 * the technical code the base exception would report.
 */
package com.mineza.gamma.module.aim.core.deployable.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** A dynamic property poll that failed; the code names the failure. */
public class DynamicPropertyPollException extends ValidationDomainException {

    private final String code;

    public DynamicPropertyPollException(String code, String message) {
        super(message);
        this.code = code;
    }

    public DynamicPropertyPollException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    @Override
    public String getTechnicalCode() {
        return code;
    }
}
