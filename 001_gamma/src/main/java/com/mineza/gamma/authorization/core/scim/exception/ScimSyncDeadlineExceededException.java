/*
 * Technical error for a run that passed its deadline. The message includes the connection id and
 * the deadline in Instant's ISO-8601 text, and the class sets no HTTP status or error code of its
 * own.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import io.gravitee.apim.core.exception.TechnicalDomainException;

import java.time.Instant;

/**
 * A run passed its deadline.
 */
public class ScimSyncDeadlineExceededException extends TechnicalDomainException {

    public ScimSyncDeadlineExceededException(String connectionId, Instant deadline) {
        super("the run for connection " + connectionId + " passed its deadline of " + deadline);
    }
}
