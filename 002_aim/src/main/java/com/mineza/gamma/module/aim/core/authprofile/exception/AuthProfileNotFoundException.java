/*
 * Reports a missing credential by its id, passing the id both in the message and as its own string
 * argument.
 */
package com.mineza.gamma.module.aim.core.authprofile.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import java.util.UUID;

public class AuthProfileNotFoundException extends NotFoundDomainException {

    public AuthProfileNotFoundException(UUID id) {
        super("Credential [" + id + "] not found.", id.toString());
    }
}
