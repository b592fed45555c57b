package com.mineza.gamma.authorization.service.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

/**
 * Thrown when a {@code targetPdpId} (optionally with a tag) is already bound to
 * a PDP in an environment. Maps to HTTP 409 with code {@code ScopeAlreadyBound}.
 *
 * <p>An optional {@code cause} can be supplied to keep the original failure.
 */
public class AuthzScopeAlreadyBoundException extends RuntimeException implements AuthzHttpError {

    /**
     * This form leaves the tag out of the message entirely, unlike a null tag passed to the tagged
     * constructors.
     */
    public AuthzScopeAlreadyBoundException(String environmentId, String targetPdpId) {
        super("targetPdpId '" + targetPdpId + "' is already bound to a PDP in environment '" + environmentId + "'");
    }

    public AuthzScopeAlreadyBoundException(String environmentId, String targetPdpId, String tag) {
        // A null tag still gets the tagged wording, with empty quotes.
        this(environmentId, targetPdpId, tag, null);
    }

    public AuthzScopeAlreadyBoundException(String environmentId, String targetPdpId, String tag, Throwable cause) {
        // A null tag prints as tag '', for example "targetPdpId 'p1' with tag '' is already
        // bound…". The cause is only attached and is not copied into the message.
        super(
            "targetPdpId '" + targetPdpId + "' with tag '" + (tag == null ? "" : tag) + "' is already bound to a PDP in environment '" + environmentId + "'",
            cause
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "ScopeAlreadyBound";
    }
}
