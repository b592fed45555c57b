package com.mineza.gamma.authorization.core.entity.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

/**
 * Thrown when a cascade-delete would touch more entities or policies than the
 * limit allows. Mapped to HTTP 413 Payload Too Large.
 */
public class AuthzCascadeTooLargeException extends RuntimeException implements AuthzHttpError {

    /**
     * affected counts entities and policies together. Both numbers only shape the message, never
     * the 413 status or the error code.
     */
    public AuthzCascadeTooLargeException(int affected, int limit) {
        super("Cascade delete would touch " + affected + " entities/policies, exceeding the limit of " + limit);
    }

    @Override
    public int getHttpStatusCode() {
        return 413;
    }

    @Override
    public String getErrorCode() {
        return "CascadeTooLarge";
    }
}
