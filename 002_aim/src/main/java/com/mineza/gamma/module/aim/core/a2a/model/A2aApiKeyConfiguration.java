/*
 * Holds the API_KEY plan settings: where the key is read from, an optional custom header name, and
 * whether the key is propagated.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

/** API_KEY plan config; mirrors {@link A2aJwtConfiguration}'s cross-field invariant pattern. */
public record A2aApiKeyConfiguration(
  @NotNull(message = "API_KEY plan requires a 'source'.") ApiKeySource source,
  boolean enableCustomApiKeyHeader,
  @Nullable String apiKeyHeader,
  boolean propagateApiKey
) {
  /**
   * JsonIgnore keeps this validation-only getter out of serialized JSON, where its is-prefix would
   * otherwise make it a property.
   */
  @JsonIgnore
  @AssertTrue(message = "API_KEY plan with enableCustomApiKeyHeader=true requires a non-blank 'apiKeyHeader'.")
  public boolean isApiKeyHeaderPresentWhenCustomEnabled() {
    // Always passes when the custom header is off; with it on, a null or blank header fails.
    return !enableCustomApiKeyHeader || (apiKeyHeader != null && !apiKeyHeader.isBlank());
  }

  public enum ApiKeySource {
    HEADER,
    BEARER,
    QUERY_PARAMETER,
  }
}
