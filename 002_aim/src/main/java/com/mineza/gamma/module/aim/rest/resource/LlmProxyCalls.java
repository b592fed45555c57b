/*
 * Wraps the LLM proxy creation calls. An IllegalArgumentException thrown while the call runs is
 * answered as a 400 with a JSON body holding a code and a message, and every other exception
 * propagates unchanged.
 */
package com.mineza.gamma.module.aim.rest.resource;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.function.Supplier;

/** Runs the creation-style LLM proxy calls (create, import, duplicate), so they answer malformed input alike. */
final class LlmProxyCalls {

    private LlmProxyCalls() {}

    /** Domain exceptions pass to their mappers; an IllegalArgumentException from the input becomes a 400 JSON error. */
    static <T> T run(Supplier<T> call) {
        try {
            return call.get();
        } catch (IllegalArgumentException e) {
            // The code is always "validation". The message is copied from the exception and may be
            // null.
            var body = new HashMap<String, Object>();
            body.put("code", "validation");
            body.put("message", e.getMessage());
            // The original exception is kept as the cause of the WebApplicationException.
            throw new WebApplicationException(e, Response.status(Response.Status.BAD_REQUEST)
                .type(MediaType.APPLICATION_JSON).entity(body).build());
        }
    }
}
