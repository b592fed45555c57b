/*
 * Lets exceptions state their own HTTP status and error code.
 */
package com.mineza.gamma.authorization.core.exception;

/** An exception that carries the HTTP status and error code the REST layer answers with. */
public interface AuthzHttpError {
    int getHttpStatusCode();

    String getErrorCode();
}
