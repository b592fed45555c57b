/*
 * Signals that a SCIM connection changed while its directory was being read. The message names the
 * connection id and asks for a fresh read. The overrides report it as a conflict, with status 409
 * and code ScimConnectionChanged.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The connection was changed while its directory was being read.
 */
public class ScimConnectionChangedException extends ValidationDomainException implements AuthzHttpError {

    public ScimConnectionChangedException(String connectionId) {
        super(
            "SCIM connection '" +
            connectionId +
            "' was changed while its directory was read. Read it again."
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "ScimConnectionChanged";
    }
}
