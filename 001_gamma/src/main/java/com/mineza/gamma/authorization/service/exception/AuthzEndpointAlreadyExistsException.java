package com.mineza.gamma.authorization.service.exception;

/**
 * Thrown when an AuthZEN endpoint already exists for the given (target PDP, tag) pair in an environment. A null tag
 * is reported as an empty one.
 */
public class AuthzEndpointAlreadyExistsException extends RuntimeException {

    public AuthzEndpointAlreadyExistsException(String environmentId, String targetPdpId, String tag) {
        // Unlike tag, a null targetPdpId or environmentId is not replaced, so string concatenation
        // prints it as null.
        super("an AuthZEN endpoint already exists for targetPdpId '" + targetPdpId + "' with tag '"
                + (tag == null ? "" : tag) + "' in environment '" + environmentId + "'");
    }
}
