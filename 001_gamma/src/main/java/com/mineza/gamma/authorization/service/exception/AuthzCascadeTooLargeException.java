package com.mineza.gamma.authorization.service.exception;

/**
 * Thrown when a cascade delete would touch more dependent entities or policies than the allowed limit.
 */
public class AuthzCascadeTooLargeException extends RuntimeException {

    public AuthzCascadeTooLargeException(int affected, int limit) {
        // One affected count stands for entities and policies together.
        super("Cascade delete would touch " + affected + " entities/policies, exceeding the limit of " + limit);
    }
}
