package com.mineza.gamma.authorization.core.endpoint.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

/**
 * Raised when the caller's pdp exists but no AuthZEN endpoint with the given id is bound to it in
 * the caller's environment (HTTP 404).
 */
public class AuthzEndpointNotFoundException extends RuntimeException implements AuthzHttpError {

    public AuthzEndpointNotFoundException(String environmentId, String pdpId, String endpointId) {
        // The same message and code are used whether the endpoint is unknown or bound to another
        // PDP, so callers cannot tell the two apart.
        super("AuthZEN endpoint '" + endpointId + "' is not bound to PDP '" + pdpId + "' in environment '" + environmentId + "'");
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getErrorCode() {
        return "EndpointNotFound";
    }
}
