package com.mineza.gamma.module.aim.core.a2a.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/**
 * Thrown when a single A2A proxy cannot be located by its id.
 */
public class A2aProxyNotFoundException extends NotFoundDomainException {

  public A2aProxyNotFoundException(String id) {
    // The message names only the id, e.g. "A2A proxy [x1] not found".
    super("A2A proxy [" + id + "] not found");
  }
}
