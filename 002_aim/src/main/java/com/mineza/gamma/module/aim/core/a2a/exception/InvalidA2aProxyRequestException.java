package com.mineza.gamma.module.aim.core.a2a.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Thrown when an A2A proxy request is structurally well-formed but semantically invalid beyond what
 * Bean Validation can express.
 */
public class InvalidA2aProxyRequestException extends ValidationDomainException {

  public InvalidA2aProxyRequestException(String message) {
    // Only a message is passed; unlike A2aProxyAlreadyExistsException, no translation key is
    // supplied.
    super(message);
  }
}
