/*
 * Signals a second user sync for an organization while one is running; as an AuthzHttpError it
 * maps to HTTP 409 with code SyncAlreadyRunning.
 */
package com.mineza.gamma.authorization.core.am.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class AmSyncConflictException extends ValidationDomainException implements AuthzHttpError {

    public AmSyncConflictException(String organizationId) {
        // The organization id is concatenated as given, so a null id appears as the text "null".
        super("A user sync is already running for organization " + organizationId);
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "SyncAlreadyRunning";
    }
}
