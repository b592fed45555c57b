package com.mineza.gamma.authorization.service.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

/**
 * Thrown when a caller passes arguments that don't make sense. Maps to
 * HTTP 400 with code {@code InvalidArgument}.
 *
 * <p>{@link #getHttpStatusCode()} / {@link #getErrorCode()} give the
 * transport-independent mapping.
 */
public class AuthzInvalidArgumentException extends IllegalArgumentException implements AuthzHttpError {

    /**
     * Being an IllegalArgumentException, it is also caught by handlers for that standard type.
     * Only a message is kept, never a cause.
     */
    public AuthzInvalidArgumentException(String message) {
        super(message);
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }

    @Override
    public String getErrorCode() {
        return "InvalidArgument";
    }
}
