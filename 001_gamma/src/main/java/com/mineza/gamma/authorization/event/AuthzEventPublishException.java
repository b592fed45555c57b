/*
 * Unchecked exception that carries a message together with its underlying cause.
 */
package com.mineza.gamma.authorization.event;

public class AuthzEventPublishException extends RuntimeException {

  public AuthzEventPublishException(String message, Throwable cause) {
    super(message, cause);
  }
}
