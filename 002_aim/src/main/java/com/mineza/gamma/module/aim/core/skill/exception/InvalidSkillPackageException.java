/*
 * Validation-category domain error for bad skill input, such as a blank name on update; the two
 * constructors differ only in whether a cause is kept.
 */
package com.mineza.gamma.module.aim.core.skill.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidSkillPackageException extends ValidationDomainException {

    public InvalidSkillPackageException(String message) {
        super(message);
    }

    public InvalidSkillPackageException(String message, Throwable cause) {
        super(message, cause);
    }
}
