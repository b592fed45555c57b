/*
 * Converts every exception escaping a catalog endpoint into a JSON response with an ErrorBody,
 * taking the first case in the switch that matches. A response that already carries an ErrorBody,
 * as built by the factories in this package, is returned unchanged. Otherwise the status is fixed
 * per exception type, and the exception message is used, with a fixed text when the message is
 * blank. Only the fallback branch logs.
 */
package com.mineza.gamma.module.aim.catalog.rest.error;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.springframework.dao.DuplicateKeyException;

/**
 * Catalog-scoped JSON error mapper.
 *
 * <p>Maps {@link NotFoundDomainException} and {@link NotFoundException} to 404, DB constraint
 * violations to 409, illegal arguments to 400, passes WebApplicationException status through,
 * and falls back to 500.
 */
@Provider
public class CatalogExceptionMapper implements ExceptionMapper<Exception> {

	private static final Logger log = NodeLoggerFactory.getLogger(CatalogExceptionMapper.class);

	@Override
	public Response toResponse(Exception exception) {
		// Subtype cases must precede WebApplicationException, because a later subtype case would
		// be dominated and fail to compile. As a result, NotFoundException is always rebuilt and
		// never passed through, even when it carries an ErrorBody.
		return switch (exception) {
			case NotFoundDomainException nfde -> jsonResponse(
				Response.Status.NOT_FOUND,
				"not-found",
				safeMessage(nfde, "Resource not found")
			);
			case NotFoundException nfe -> jsonResponse(
				Response.Status.NOT_FOUND,
				"not-found",
				safeMessage(nfe, "Resource not found")
			);
			case BadRequestException bre -> reuseOr(bre, Response.Status.BAD_REQUEST, "bad-request", "Invalid request");
			case IllegalArgumentException iae -> jsonResponse(Response.Status.BAD_REQUEST, "bad-request", safeMessage(iae, "Invalid request"));
			// The exception's own message is ignored, so database detail never reaches the client;
			// every duplicate gets the same fixed text.
			case DuplicateKeyException dke -> jsonResponse(
				Response.Status.CONFLICT,
				"conflict",
				"An item with this entityId already exists"
			);
			case WebApplicationException wae -> {
				// A WebApplicationException with no response becomes 500 "internal-error". For
				// example, a 422 response with a plain string entity becomes code
				// "unprocessable-entity" with the exception message.
				int status = wae.getResponse() != null ? wae.getResponse().getStatus() : 500;
				Response existing = wae.getResponse();
				// Pass through responses already built by our code (with ErrorBody entity).
				if (existing != null && existing.hasEntity() && existing.getEntity() instanceof ErrorBody) {
					yield existing;
				}
				yield Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(new ErrorBody(codeForStatus(status), safeMessage(wae, "Unexpected error"))).build();
			}
			// The stack trace goes only to the log; the client receives a generic message, never
			// the exception text.
			default -> {
				log.error("Unhandled exception on catalog endpoint", exception);
				yield jsonResponse(Response.Status.INTERNAL_SERVER_ERROR, "internal-error", "Unexpected error");
			}
		};
	}

	/**
	 * Keeps a response built by BadRequest.of, with its own code. For any other
	 * BadRequestException, it builds a 400 "bad-request" body from the message, or from the
	 * fallback when the message is blank.
	 */
	private static Response reuseOr(WebApplicationException wae, Response.Status status, String code, String fallback) {
		Response existing = wae.getResponse();
		if (existing != null && existing.hasEntity() && existing.getEntity() instanceof ErrorBody) {
			return existing;
		}
		return jsonResponse(status, code, safeMessage(wae, fallback));
	}

	private static Response jsonResponse(Response.Status status, String code, String message) {
		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(new ErrorBody(code, message)).build();
	}

	/**
	 * Treats null, empty and whitespace-only messages alike; for example, "  " yields the
	 * fallback.
	 */
	private static String safeMessage(Exception e, String fallback) {
		String msg = e.getMessage();
		return (msg == null || msg.isBlank()) ? fallback : msg;
	}

	/**
	 * Statuses not listed, including 5xx and other 4xx such as 405, all map to "internal-error".
	 */
	private static String codeForStatus(int status) {
		return switch (status) {
			case 400 -> "bad-request";
			case 401 -> "unauthorized";
			case 403 -> "forbidden";
			case 404 -> "not-found";
			case 409 -> "conflict";
			case 422 -> "unprocessable-entity";
			default -> "internal-error";
		};
	}
}
