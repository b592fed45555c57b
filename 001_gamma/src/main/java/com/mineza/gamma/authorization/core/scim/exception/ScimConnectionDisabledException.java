/*
 * Rejects an operation on a SCIM connection that is disabled. The message quotes the given id, and
 * the overrides report status 409 with code ScimConnectionDisabled.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * The SCIM connection is disabled.
 */
public class ScimConnectionDisabledException extends ValidationDomainException implements AuthzHttpError {

    public ScimConnectionDisabledException(String id) {
        super("SCIM connection '" + id + "' is disabled");
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "ScimConnectionDisabled";
    }
}
