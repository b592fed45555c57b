/*
 * Error raised when an entity id does not resolve in an environment. It reports HTTP 404 with
 * error code EntityNotFound, and its message names both the entity id and the environment id.
 */
package com.mineza.gamma.authorization.core.entity.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

public class AuthzEntityNotFoundException extends RuntimeException implements AuthzHttpError {

    public AuthzEntityNotFoundException(String environmentId, String entityId) {
        super("Entity '" + entityId + "' not found in environment '" + environmentId + "'");
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getErrorCode() {
        return "EntityNotFound";
    }
}
