/*
 * Builds a 413 ClientErrorException with a JSON ErrorBody of the given code and message, which the
 * catalog mapper passes through unchanged.
 */
package com.mineza.gamma.module.aim.catalog.rest.error;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public final class PayloadTooLarge {

	private PayloadTooLarge() {}

	public static ClientErrorException of(String code, String message) {
		var response = Response
			.status(Response.Status.REQUEST_ENTITY_TOO_LARGE)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorBody(code, message))
			.build();
		return new ClientErrorException(response);
	}
}
