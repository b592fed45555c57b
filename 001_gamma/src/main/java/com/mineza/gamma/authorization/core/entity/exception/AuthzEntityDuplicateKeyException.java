package com.mineza.gamma.authorization.core.entity.exception;

/**
 * Thrown when an entity insertion conflicts with a unique constraint.
 */
public class AuthzEntityDuplicateKeyException extends RuntimeException {

    /**
     * Keeps the underlying constraint failure as the cause. Unlike its siblings, it does not
     * implement AuthzHttpError.
     */
    public AuthzEntityDuplicateKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthzEntityDuplicateKeyException(String message) {
        super(message);
    }
}
