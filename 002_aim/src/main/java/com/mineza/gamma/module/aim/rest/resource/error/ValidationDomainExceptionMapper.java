package com.mineza.gamma.module.aim.rest.resource.error;

import io.gravitee.apim.core.exception.ValidationDomainException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.HashMap;

/**
 * Maps {@link ValidationDomainException} to HTTP 400 with a JSON body of shape
 * {@code {code, message, parameters?}}. {@code code} is the exception's
 * technical code, or {@code "validation"} when it has none.
 */
@Provider
public class ValidationDomainExceptionMapper implements ExceptionMapper<ValidationDomainException> {

	@Override
	public Response toResponse(final ValidationDomainException exception) {
		final var body = new HashMap<String, Object>();
		// The fallback code means every response carries a code field.
		body.put("code",
				exception.getTechnicalCode() == null ? "validation" : exception.getTechnicalCode());
		// The message may be null. HashMap accepts null values, so the key is still written.
		body.put("message", exception.getMessage());
		// Structured variables, only included when the exception carries some.
		if (!exception.getParameters().isEmpty()) {
			body.put("parameters", exception.getParameters());
		}
		// Always 400, whatever code or parameters the exception holds.
		return Response.status(Response.Status.BAD_REQUEST)
				.type(MediaType.APPLICATION_JSON)
				.entity(body)
				.build();
	}
}
