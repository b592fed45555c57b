package com.mineza.gamma.authorization.service.exception;

/**
 * Thrown when an AuthZEN endpoint is not bound to the given PDP in the environment.
 */
public class AuthzEndpointNotFoundException extends RuntimeException {

    public AuthzEndpointNotFoundException(String environmentId, String pdpId, String endpointId) {
        // Quoting each id keeps an empty or blank id visible in the message.
        super("AuthZEN endpoint '" + endpointId + "' is not bound to PDP '" + pdpId + "' in environment '"
                + environmentId + "'");
    }
}
