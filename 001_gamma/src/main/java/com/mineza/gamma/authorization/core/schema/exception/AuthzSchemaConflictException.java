/*
 * Reports a schema conflict to the HTTP layer as status 409 with error code SchemaConflict, using
 * a message built by the caller.
 */
package com.mineza.gamma.authorization.core.schema.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

public class AuthzSchemaConflictException extends RuntimeException implements AuthzHttpError {

    public AuthzSchemaConflictException(String message) {
        super(message);
    }

    @Override
    public int getHttpStatusCode() {
        return 409;
    }

    @Override
    public String getErrorCode() {
        return "SchemaConflict";
    }
}
