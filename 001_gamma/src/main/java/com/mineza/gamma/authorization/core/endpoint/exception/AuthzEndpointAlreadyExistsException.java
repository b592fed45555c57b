package com.mineza.gamma.authorization.core.endpoint.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

/**
 * Raised on a true duplicate: an endpoint already targets the PDP's {@code targetPdpId} with the
 * same tag (HTTP 409).
 */
public class AuthzEndpointAlreadyExistsException extends RuntimeException implements AuthzHttpError {

    public AuthzEndpointAlreadyExistsException(String environmentId, String targetPdpId, String tag) {
        // A null tag is shown as empty quotes in the message, not as the word null.
        super(
            "an AuthZEN endpoint already exists for targetPdpId '" +
            targetPdpId +
            "' with tag '" +
            (tag == null ? "" : tag) +
            "' in environment '" +
            environmentId +
            "'"
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "EndpointAlreadyExists";
    }
}
