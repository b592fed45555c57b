package com.mineza.gamma.authorization.service.exception;

/**
 * Thrown when an operation references a policy that does not exist in the given environment.
 */
public class AuthzPolicyNotFoundException extends RuntimeException {

    public AuthzPolicyNotFoundException(String environmentId, String id) {
        // The constructor takes environmentId first, but the message names the policy id first.
        super("Policy '" + id + "' not found in environment '" + environmentId + "'");
    }
}
