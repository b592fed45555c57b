/*
 * Turns a CatalogUnavailableException into a JSON 503 response whose body holds the exception's
 * code and message.
 */
package com.mineza.gamma.module.aim.rest.resource.error;

import com.mineza.gamma.module.aim.core.deployable.exception.CatalogUnavailableException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

/**
 * Maps {@link CatalogUnavailableException} to HTTP 503 Service Unavailable with a structured error body.
 */
@Provider
public class CatalogUnavailableExceptionMapper implements ExceptionMapper<CatalogUnavailableException> {

    @Override
    public Response toResponse(CatalogUnavailableException exception) {
        // Map.of rejects null values, so a null code or a null message makes building the body
        // throw instead of returning this response.
        return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                .type(MediaType.APPLICATION_JSON)
                .entity(Map.of("code", exception.code(), "message", exception.getMessage()))
                .build();
    }
}
