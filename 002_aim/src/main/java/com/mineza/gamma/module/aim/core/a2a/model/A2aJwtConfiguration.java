/*
 * Holds JWT plan settings; the resolverParameter rule is checked only when validation runs with
 * the OnPlanCreate group.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mineza.gamma.module.aim.core.deployable.model.OnPlanCreate;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

/**
 * JWT plan security configuration.
 */
public record A2aJwtConfiguration(
  @NotNull(message = "JWT plan requires a 'signature'.") Signature signature,
  @NotNull(message = "JWT plan requires a 'publicKeyResolver'.") PublicKeyResolver publicKeyResolver,
  @Nullable String resolverParameter
) {
  /**
   * Not in the Default group, so plain validation skips this check; JsonIgnore keeps it out of
   * JSON.
   */
  @JsonIgnore
  @AssertTrue(
    groups = OnPlanCreate.class,
    message = "JWT plan with JWKS_URL or GIVEN_KEY resolver requires a non-blank 'resolverParameter'."
  )
  public boolean isResolverParameterPresentWhenRequired() {
    // A null resolver passes here and is left to @NotNull. GATEWAY_KEYS needs no parameter, while
    // JWKS_URL or GIVEN_KEY with a null or blank parameter fails.
    return (
      publicKeyResolver == null ||
      publicKeyResolver == PublicKeyResolver.GATEWAY_KEYS ||
      (resolverParameter != null && !resolverParameter.isBlank())
    );
  }

  public enum Signature {
    RSA_RS256,
    RSA_RS384,
    RSA_RS512,
    HMAC_HS256,
    HMAC_HS384,
    HMAC_HS512,
  }

  public enum PublicKeyResolver {
    JWKS_URL,
    GIVEN_KEY,
    GATEWAY_KEYS,
  }
}
