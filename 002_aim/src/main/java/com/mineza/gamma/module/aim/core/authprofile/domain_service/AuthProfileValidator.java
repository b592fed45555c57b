/*
 * Static checks on a credential's name and expiry. Each check throws a ValidationDomainException
 * with a field-specific code for the rule it breaks.
 */
package com.mineza.gamma.module.aim.core.authprofile.domain_service;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.time.Instant;

/**
 * Pure rules over an AIM credential's own fields.
 */
public final class AuthProfileValidator {

  public static final int MAX_NAME_LENGTH = 256;

  private AuthProfileValidator() {}

  public static void validateName(String name) {
    if (name == null || name.isBlank()) {
      throw new ValidationDomainException("Credential name is required", "credential.name.required");
    }
    // Length is measured after trimming, so surrounding spaces don't count: a 250-char name padded
    // with ten spaces passes the 256 limit.
    if (name.trim().length() > MAX_NAME_LENGTH) {
      throw new ValidationDomainException(
        "Credential name must be at most " + MAX_NAME_LENGTH + " characters",
        "credential.name.invalid"
      );
    }
  }

  /** Only a future instant is an expiration. */
  public static void validateExpiration(Instant expiresAt, Instant now) {
    // A null expiry means no expiry and passes; one equal to now fails, since isAfter is strict.
    if (expiresAt != null && !expiresAt.isAfter(now)) {
      throw new ValidationDomainException("Credential expiration must be in the future", "credential.expiresAt.invalid");
    }
  }
}
