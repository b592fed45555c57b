package com.mineza.gamma.module.aim.core.a2a.model;

import jakarta.validation.constraints.NotBlank;

import org.jspecify.annotations.Nullable;

/**
 * AUTH0 identity provider configuration, carried by the {@link A2aIdentityProviderCommand.Auth0}
 * variant.
 */
public record A2aOAuth2Auth0Config(
  @NotBlank(message = "AUTH0 identity provider requires a 'name' for the resource it declares.") String name,
  @NotBlank(message = "AUTH0 identity provider requires a 'domain'.") String domain,
  @NotBlank(message = "AUTH0 identity provider requires an 'audience'.") String audience
) {
  /** Rejects blank fields even when the record is built without Bean Validation. */
  public A2aOAuth2Auth0Config {
    // Runs on every construction, so a blank field throws IllegalArgumentException before any Bean
    // Validation message is produced. Fields are checked in order and only the first failure is
    // reported.
    requireText(name, "name");
    requireText(domain, "domain");
    requireText(audience, "audience");
  }

  private static void requireText(@Nullable String value, String field) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("AUTH0 identity provider requires a non-blank '" + field + "'.");
    }
  }
}
