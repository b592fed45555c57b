package com.mineza.gamma.authorization.service.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

/**
 * Thrown when an operation references a policy that does not exist in the given environment.
 */
public class AuthzPolicyNotFoundException extends RuntimeException implements AuthzHttpError {

    public AuthzPolicyNotFoundException(String environmentId, String id) {
        // The constructor takes environmentId first, but the message names the policy id first.
        super("Policy '" + id + "' not found in environment '" + environmentId + "'");
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getErrorCode() {
        return "PolicyNotFound";
    }
}
