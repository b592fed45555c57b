/*
 * Converts an ApiNotImportableException into a JAX-RS client error, choosing the HTTP status and
 * error code from the exception's status and attaching a JSON ErrorBody with the exception
 * message. Once thrown, CatalogExceptionMapper sees the ErrorBody entity and returns this response
 * unchanged.
 */
package com.mineza.gamma.module.aim.catalog.rest.error;

import com.mineza.gamma.module.aim.core.apim_api.exception.ApiNotImportableException;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public final class ApiNotImportable {

	/**
	 * Pairs the HTTP status with the machine-readable code for one refusal reason.
	 */
	private record Refusal(Response.Status status, String code) {}

	private ApiNotImportable() {}

	public static ClientErrorException of(ApiNotImportableException ex) {
		Refusal refusal =
			switch (ex.status()) {
				case NOT_FOUND -> new Refusal(Response.Status.NOT_FOUND, "api.not-found");
				case FORBIDDEN -> new Refusal(Response.Status.FORBIDDEN, "api.forbidden");
				case NOT_IMPORTABLE -> new Refusal(Response.Status.BAD_REQUEST, "api.not-importable");
				// IMPORTABLE means there is nothing to refuse, so asking for a refusal in that
				// case is treated as a programming error and is not mapped to any HTTP status.
				case IMPORTABLE -> throw new IllegalStateException("An importable API is not refused: " + ex.getMessage());
			};
		var response = Response
			.status(refusal.status())
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorBody(refusal.code(), ex.getMessage()))
			.build();
		return new ClientErrorException(response);
	}
}
