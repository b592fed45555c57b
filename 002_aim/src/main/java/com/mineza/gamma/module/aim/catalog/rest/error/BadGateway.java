/*
 * Builds a 502 Bad Gateway exception whose JSON ErrorBody carries the given code and message; once
 * thrown, the catalog mapper returns that response as is.
 */
package com.mineza.gamma.module.aim.catalog.rest.error;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public final class BadGateway {

	private BadGateway() {}

	public static WebApplicationException of(String code, String message) {
		var response = Response
			.status(Response.Status.BAD_GATEWAY)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorBody(code, message))
			.build();
		return new WebApplicationException(response);
	}
}
