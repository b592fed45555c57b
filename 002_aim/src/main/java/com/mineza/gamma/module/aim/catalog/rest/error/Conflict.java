/*
 * Builds a 409 ClientErrorException with a JSON ErrorBody. The three-argument form attaches a
 * details object, such as StudiosInUseDetails; the two-argument form passes null details.
 */
package com.mineza.gamma.module.aim.catalog.rest.error;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public final class Conflict {

	private Conflict() {}

	public static ClientErrorException of(String code, String message) {
		return of(code, message, null);
	}

	public static ClientErrorException of(String code, String message, Object details) {
		var response = Response
			.status(Response.Status.CONFLICT)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorBody(code, message, details))
			.build();
		return new ClientErrorException(response);
	}
}
