/*
 * Wraps MCP proxy calls and turns two exception types into JAX-RS errors, each with a JSON body of
 * code and message. runVoid sends a Runnable through the same mapping by returning null, so void
 * and value-returning calls fail alike.
 */
package com.mineza.gamma.module.aim.rest.resource;

import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

/**
 * Runs the MCP proxy calls. An identity server that is not configured answers 503 and malformed input
 * (IllegalArgumentException) 400, as JSON errors; the domain exceptions pass to their mappers.
 */
final class McpCalls {

    private McpCalls() {}

    static <T> T run(Supplier<T> call) {
        try {
            return call.get();
        } catch (AmNotConfiguredException e) {
            throw error(Response.Status.SERVICE_UNAVAILABLE, "am_not_configured", e);
        } catch (IllegalArgumentException e) {
            throw error(Response.Status.BAD_REQUEST, "validation", e);
        }
    }

    static void runVoid(Runnable call) {
        // Reuses run so void calls get the same mapping; the null result is discarded.
        run(() -> {
            call.run();
            return null;
        });
    }

    private static WebApplicationException error(Response.Status status, String code, RuntimeException cause) {
        // A LinkedHashMap keeps insertion order, so code comes before message in the body.
        var body = new LinkedHashMap<String, Object>();
        body.put("code", code);
        body.put("message", cause.getMessage());
        // The exception that was caught is kept as the cause, and the status comes from the catch
        // branch: 503 or 400.
        return new WebApplicationException(cause, Response.status(status).type(MediaType.APPLICATION_JSON).entity(body).build());
    }
}
