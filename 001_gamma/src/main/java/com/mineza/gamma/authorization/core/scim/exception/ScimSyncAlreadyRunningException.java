package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A sync or purge was asked for while another one of the same connection is still running.
 */
public class ScimSyncAlreadyRunningException extends ValidationDomainException implements AuthzHttpError {

    public ScimSyncAlreadyRunningException(String connectionId) {
        // One message covers both kinds of run, and it does not say which one is running.
        super("a sync or purge is already running for SCIM connection '" + connectionId + "'");
    }

    @Override
    public int getHttpStatusCode() {
        // 409: the request conflicts with a run in progress, not with its own content.
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "ScimSyncAlreadyRunning";
    }
}
