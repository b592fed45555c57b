package com.mineza.gamma.authorization.service.exception;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;

/**
 * Thrown when a requested {@link AuthzPolicyStatus} transition is not allowed.
 */
public class AuthzInvalidStatusTransitionException extends RuntimeException {

    public AuthzInvalidStatusTransitionException(AuthzPolicyStatus from, AuthzPolicyStatus to) {
        // Each status prints through its toString; a null from or to prints as null.
        super("Invalid status transition from " + from + " to " + to);
    }
}
