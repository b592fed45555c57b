package com.mineza.gamma.module.aim.core.a2a.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Thrown when an A2A proxy creation would derive an entity-id that already exists in the target
 * environment. The constructor takes the conflicting entity-id and builds the message and
 * translation key.
 */
public final class A2aProxyAlreadyExistsException extends ValidationDomainException {

  private static final long serialVersionUID = 1L;

  public A2aProxyAlreadyExistsException(String entityId) {
    // The second argument is the translation key; the message embeds the conflicting entity-id for
    // the user.
    super("An A2A proxy with the id [" + entityId + "] already exists in this environment.", "a2a.proxy.already_exists");
  }
}
