/*
 * Rejects a purge of a SCIM connection that is still enabled. The message tells the caller to
 * disable the connection first. The overrides report status 409 with code ScimConnectionEnabled.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A purge was asked of a connection that is still enabled.
 */
public class ScimConnectionEnabledException extends ValidationDomainException implements AuthzHttpError {

    public ScimConnectionEnabledException(String id) {
        super(
            "SCIM connection '" +
            id +
            "' is enabled; disable it before purging its principals"
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "ScimConnectionEnabled";
    }
}
