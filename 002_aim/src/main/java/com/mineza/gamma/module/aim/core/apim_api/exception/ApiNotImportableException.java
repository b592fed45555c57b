/*
 * Turns a refused lookup status into a validation error whose message names the API and the
 * reason. It keeps the status itself, so callers can branch on it instead of parsing the text.
 */
package com.mineza.gamma.module.aim.core.apim_api.exception;

import com.mineza.gamma.module.aim.core.apim_api.port.service_provider.ImportableApiLookupPort;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Raised when an API cannot be imported, with {@link #status()} telling why.
 */
public class ApiNotImportableException extends ValidationDomainException {

  private final ImportableApiLookupPort.Status status;

  public ApiNotImportableException(ImportableApiLookupPort.Status status, String apiId) {
    super(message(status, apiId));
    this.status = status;
  }

  public ImportableApiLookupPort.Status status() {
    return status;
  }

  /**
   * The message is built while the constructor's super call is evaluated. Passing IMPORTABLE
   * therefore makes the constructor throw IllegalArgumentException, and no
   * ApiNotImportableException is created.
   */
  private static String message(ImportableApiLookupPort.Status status, String apiId) {
    return switch (status) {
      case FORBIDDEN -> "You are not allowed to manage API [" + apiId + "]";
      case NOT_FOUND -> "API [" + apiId + "] not found";
      case NOT_IMPORTABLE -> "API [" + apiId + "] is not a V4 HTTP proxy with an OpenAPI specification";
      case IMPORTABLE -> throw new IllegalArgumentException("API [" + apiId + "] is importable, so it is not refused");
    };
  }
}
