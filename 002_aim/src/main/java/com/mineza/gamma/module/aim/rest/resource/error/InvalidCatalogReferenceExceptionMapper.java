/*
 * Turns an InvalidCatalogReferenceException into a JSON 422 response holding the string value of
 * its code and its message.
 */
package com.mineza.gamma.module.aim.rest.resource.error;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

/**
 * Maps {@link InvalidCatalogReferenceException} to HTTP 422 Unprocessable Entity with a structured error body.
 */
@Provider
public class InvalidCatalogReferenceExceptionMapper implements ExceptionMapper<InvalidCatalogReferenceException> {

    @Override
    public Response toResponse(InvalidCatalogReferenceException exception) {
        // Status 422 is passed as a plain number, and the body uses code().value(). A null value
        // or message makes Map.of throw.
        return Response.status(422)
                .type(MediaType.APPLICATION_JSON)
                .entity(Map.of("code", exception.code().value(), "message", exception.getMessage()))
                .build();
    }
}
