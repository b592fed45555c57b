/*
 * Holds OAUTH2 plan settings; the scopes list must be non-empty only when scope checking is on,
 * and none of its entries may be blank.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * OAUTH2 plan security configuration. The plan's {@code oauthResource} names an {@code oauth2}
 * resource declared on the API.
 */
public record A2aOAuthConfiguration(
  @NotBlank(
    message = "OAUTH2 plan requires an 'oauthResource' naming an oauth2 resource declared on the API."
  ) @Nullable String oauthResource,
  boolean extractPayload,
  boolean checkRequiredScopes,
  @Nullable List<
    @NotBlank(message = "OAUTH2 plan 'requiredScopes' must not contain blank entries.") String
  > requiredScopes
) {
  /**
   * JsonIgnore stops Jackson from writing this check out as a requiredScopesPresentWhenChecked
   * property.
   */
  @JsonIgnore
  @AssertTrue(message = "OAUTH2 plan with checkRequiredScopes=true requires a non-empty 'requiredScopes'.")
  public boolean isRequiredScopesPresentWhenChecked() {
    // For example, checkRequiredScopes=false with null scopes passes, while true with an empty
    // list fails.
    return !checkRequiredScopes || (requiredScopes != null && !requiredScopes.isEmpty());
  }
}
