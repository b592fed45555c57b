package com.mineza.gamma.module.aim.core.a2a.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/**
 * Thrown when a single A2A plan cannot be located on an A2A proxy. Sibling of
 * {@link A2aProxyNotFoundException} for plan-scoped operations.
 */
public class A2aPlanNotFoundException extends NotFoundDomainException {

  public A2aPlanNotFoundException(String a2aProxyId, String planId) {
    // Example message: "A2A plan [p1] not found for proxy [x1]".
    super("A2A plan [" + planId + "] not found for proxy [" + a2aProxyId + "]");
  }
}
