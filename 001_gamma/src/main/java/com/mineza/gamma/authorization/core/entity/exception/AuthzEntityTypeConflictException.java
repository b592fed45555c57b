package com.mineza.gamma.authorization.core.entity.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

/**
 * Thrown when an entity with the given id already exists with a different type
 * than the one requested.
 *
 * Mapped to {@code 409 Conflict}.
 */
public class AuthzEntityTypeConflictException extends RuntimeException implements AuthzHttpError {

    /**
     * The arguments are only concatenated into the message, so a null shows as the text null
     * instead of failing. The message tells the caller both ways out.
     */
    public AuthzEntityTypeConflictException(String entityId, String storedType, String requestedType) {
        super(
            "Entity '" +
            entityId +
            "' already exists with type '" +
            storedType +
            "' and cannot be replaced by an entity of type '" +
            requestedType +
            "'. Delete it first or give this entity another id."
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "EntityTypeConflict";
    }
}
