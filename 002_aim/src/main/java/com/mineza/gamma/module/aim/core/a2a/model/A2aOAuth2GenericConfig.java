package com.mineza.gamma.module.aim.core.a2a.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/**
 * OAUTH2 identity provider configuration — the GENERIC source (an introspection endpoint), carried
 * by the {@link A2aIdentityProviderCommand.Generic} variant. Unlike the AUTH0 configuration, it
 * carries client credentials.
 */
@Builder
public record A2aOAuth2GenericConfig(
  @NotBlank(message = "OAUTH2 identity provider requires a 'name' for the resource it declares.") String name,
  @NotBlank(message = "OAUTH2 identity provider requires an 'issuerUrl'.") String issuerUrl,
  @NotBlank(message = "OAUTH2 identity provider requires an 'introspectionEndpoint'.") String introspectionEndpoint,
  @NotNull(
    message = "OAUTH2 identity provider requires an 'introspectionEndpointMethod'."
  ) IntrospectionMethod introspectionEndpointMethod,
  @NotNull(
    message = "OAUTH2 identity provider requires 'credentials' with a client id and secret."
  ) @Valid ClientCredentials credentials,
  @Nullable String userInfoEndpoint
) {
  /** Rejects missing fields even when the record is built without Bean Validation. */
  public A2aOAuth2GenericConfig {
    // Checked in declaration order, so only the first missing field is reported. userInfoEndpoint
    // is never checked and may stay null.
    requireText(name, "name");
    requireText(issuerUrl, "issuerUrl");
    requireText(introspectionEndpoint, "introspectionEndpoint");
    // The enum and credentials get a null check only; credentials' own fields are checked by the
    // ClientCredentials constructor.
    if (introspectionEndpointMethod == null) {
      throw new IllegalArgumentException("OAUTH2 identity provider requires an 'introspectionEndpointMethod'.");
    }
    if (credentials == null) {
      throw new IllegalArgumentException("OAUTH2 identity provider requires 'credentials' with a client id and secret.");
    }
  }

  private static void requireText(@Nullable String value, String field) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("OAUTH2 identity provider requires a non-blank '" + field + "'.");
    }
  }

  public enum IntrospectionMethod {
    GET,
    POST,
  }

  /**
   * Reuses the outer requireText, so a blank id fails with "OAUTH2 identity provider requires a
   * non-blank 'credentials.clientId'."
   */
  public record ClientCredentials(@NotBlank String clientId, @NotBlank String clientSecret) {
    public ClientCredentials {
      requireText(clientId, "credentials.clientId");
      requireText(clientSecret, "credentials.clientSecret");
    }

    /** Mask the secret so a stray log line never leaks it. */
    @Override
    public String toString() {
      // A record's default toString would print every component, including the secret; clientId
      // stays visible.
      return "ClientCredentials[clientId=" + clientId + ", clientSecret=***]";
    }
  }
}
