/*
 * Bean-validated settings for an API-key plan, where one cross-field rule ties the custom-header
 * flag to the header name.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

/**
 * Typed configuration for the {@code API_KEY} arm of {@link McpProxyPlanSecurity}.
 */
public record McpApiKeyConfiguration(
 @NotNull ApiKeySource source,
 boolean enableCustomApiKeyHeader,
 @Nullable String apiKeyHeader,
 boolean propagateApiKey) {

 @AssertTrue(message = "API_KEY plan with enableCustomApiKeyHeader=true requires a non-blank 'apiKeyHeader'.")
 public boolean isApiKeyHeaderPresentWhenCustomEnabled() {
  // Passes when the flag is off or the name is non-blank; with the flag on, a null or
  // whitespace-only name fails validation.
  return !enableCustomApiKeyHeader || (apiKeyHeader != null && !apiKeyHeader.isBlank());
 }

 @NotNull public ApiKeySource source() {
  return source;
 }

 public enum ApiKeySource { HEADER, BEARER, QUERY_PARAMETER }
}
