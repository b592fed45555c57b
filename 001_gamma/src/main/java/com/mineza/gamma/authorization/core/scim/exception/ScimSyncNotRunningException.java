/*
 * Rejects a cancel request for a connection that has no sync in flight. The message names the
 * connection id. The overrides report it as a conflict, with status 409 and code
 * ScimSyncNotRunning.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A cancel request reached a connection that has no sync in flight.
 */
public class ScimSyncNotRunningException extends ValidationDomainException implements AuthzHttpError {

    public ScimSyncNotRunningException(String connectionId) {
        super("connection " + connectionId + " has no sync in flight to cancel");
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "ScimSyncNotRunning";
    }
}
