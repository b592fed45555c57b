/*
 * Builds a 400 BadRequestException with a JSON ErrorBody of the given code and message, which the
 * mapper's BadRequestException case keeps instead of rebuilding.
 */
package com.mineza.gamma.module.aim.catalog.rest.error;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public final class BadRequest {

	private BadRequest() {}

	public static BadRequestException of(String code, String message) {
		var response = Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorBody(code, message))
			.build();
		return new BadRequestException(response);
	}
}
