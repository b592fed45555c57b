/*
 * Wraps identity calls so AM failures become JSON HTTP errors whose body carries the message, a
 * technical code and the status. run does the mapping, and runVoid routes a Runnable through it.
 * For AM upstream errors, the status is chosen from the one AM answered with.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import com.mineza.gamma.module.aim.core.identity.exception.AmUpstreamException;
import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Runs an identity call and answers AM's failures as HTTP errors: no AM connection is a 503, an
 * AM refusal keeps its 4xx status, and anything else AM does wrong is a 502. Domain exceptions
 * (not found, validation) pass through to the host's mapping.
 */
public final class IdentityCalls {

    private IdentityCalls() {}

    public static <T> T run(Supplier<T> call) {
        try {
            return call.get();
        } catch (AmNotConfiguredException e) {
            throw error(503, "am_not_configured", e.getMessage());
        } catch (AmUpstreamException e) {
            // The upstream status may be missing, and that case is handled as 502 below.
            Integer upstream = e.upstreamStatus();
            // AM refusing this module's own token is not the caller's fault.
            boolean ours = upstream == null || upstream >= 500 || upstream == 401 || upstream == 403;
            // Examples: AM 404 gives 404 and AM 409 gives 409. AM 401, AM 403, any AM 5xx, or no
            // status at all give 502. Any other status below 500 is passed through as is.
            throw error(ours ? 502 : upstream, "am_upstream_error", e.getMessage());
        }
    }

    public static void runVoid(Runnable call) {
        run(() -> {
            call.run();
            return null;
        });
    }

    private static WebApplicationException error(int status, String code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", message);
        body.put("technicalCode", code);
        // http_status repeats the response status inside the body.
        body.put("http_status", status);
        // Unlike the MCP and LLM wrappers, the message becomes the exception message and no cause
        // is attached.
        return new WebApplicationException(message, Response.status(status).type(MediaType.APPLICATION_JSON).entity(body).build());
    }
}
