/*
 * Reports a schema document missing from an environment as HTTP 404 with error code
 * SchemaNotFound, naming both the environment id and the document id in its message.
 */
package com.mineza.gamma.authorization.core.schema.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

public class AuthzSchemaNotFoundException extends RuntimeException implements AuthzHttpError {

    public AuthzSchemaNotFoundException(String environmentId, String id) {
        super("Schema document '" + id + "' not found in environment '" + environmentId + "'");
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getErrorCode() {
        return "SchemaNotFound";
    }
}
