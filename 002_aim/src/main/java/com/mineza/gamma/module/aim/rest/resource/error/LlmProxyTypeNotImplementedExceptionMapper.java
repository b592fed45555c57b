/*
 * Answers an LlmProxyTypeNotImplementedException with a JSON 501 response that carries a fixed
 * error code and the exception's message.
 */
package com.mineza.gamma.module.aim.rest.resource.error;

import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyTypeNotImplementedException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

/**
 * Maps {@link LlmProxyTypeNotImplementedException} to HTTP 501 Not Implemented.
 */
@Provider
public class LlmProxyTypeNotImplementedExceptionMapper implements ExceptionMapper<LlmProxyTypeNotImplementedException> {

    @Override
    public Response toResponse(LlmProxyTypeNotImplementedException exception) {
        // The code is always the constant llm.type.not_implemented and only the message varies. A
        // null message makes Map.of throw.
        return Response.status(Response.Status.NOT_IMPLEMENTED)
                .type(MediaType.APPLICATION_JSON)
                .entity(Map.of("code", "llm.type.not_implemented", "message", exception.getMessage()))
                .build();
    }
}
