/*
 * Thrown when a PDP id is absent from an environment; the REST layer answers with 404 and code
 * PdpNotFound.
 */
package com.mineza.gamma.authorization.core.pdp.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

public class AuthzPdpNotFoundException extends RuntimeException implements AuthzHttpError {

    public AuthzPdpNotFoundException(String environmentId, String id) {
        // The message names both the id and the environment.
        super("PDP '" + id + "' not found in environment '" + environmentId + "'");
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getErrorCode() {
        return "PdpNotFound";
    }
}
