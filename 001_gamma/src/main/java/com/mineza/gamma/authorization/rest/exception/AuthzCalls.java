/*
 * Runs a service call and turns known failures into JAX-RS error responses whose JSON body is an
 * ErrorBody built from an error code and the exception message.
 */
package com.mineza.gamma.authorization.rest.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.Callable;

/** Wraps service calls, mapping AuthzHttpError (carrying its HTTP status) to a JSON error. */
public final class AuthzCalls {

    private AuthzCalls() {}

    /**
     * AmNotConfiguredException becomes 503 with code am_not_configured; an AuthzHttpError supplies
     * its own status and code; other unchecked exceptions pass through unchanged, and checked ones
     * are wrapped in RuntimeException so callers need not declare them.
     */
    public static <T> T execute(Callable<T> action) {
        try {
            return action.call();
        } catch (AmNotConfiguredException e) {
            // identity management not configured -> 503
            throw error(503, "am_not_configured", e);
        } catch (RuntimeException e) {
            if (e instanceof AuthzHttpError mapped) {
                throw error(mapped.getHttpStatusCode(), mapped.getErrorCode(), e);
            }
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throwing the returned exception makes JAX-RS send this response as built; a null cause
     * message leaves the message field null.
     */
    private static WebApplicationException error(int status, String code, Exception cause) {
        return new WebApplicationException(Response.status(status).type("application/json")
            .entity(new ErrorBody(code, cause.getMessage())).build());
    }
}
