package com.mineza.gamma.module.aim.core.a2a.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * One declared identity provider on an A2A proxy creation request. Sealed dispatch on the variant:
 * the type-pattern switch in {@code A2aProxyWriteDomainService} routes to the matching APIM
 * attach method. Adding a new identity-provider type means adding a variant + a switch arm — the
 * compiler points to every place that needs updating.
 *
 * <p>The variant's {@link #name() name} is the name of the resource it declares. The discriminator
 * is implicit in the variant — callers do not need to keep it in sync with the configuration block.
 */
public sealed interface A2aIdentityProviderCommand {
  /**
   * Both variants delegate to their configuration's name, which the configuration constructors
   * reject when null or blank.
   */
  String name();

  record Generic(
    @NotNull(message = "GENERIC identity provider configuration is required.") @Valid A2aOAuth2GenericConfig configuration
  ) implements A2aIdentityProviderCommand {
    @Override
    public String name() {
      return configuration.name();
    }
  }

  record Auth0(
    @NotNull(message = "AUTH0 identity provider configuration is required.") @Valid A2aOAuth2Auth0Config configuration
  ) implements A2aIdentityProviderCommand {
    @Override
    public String name() {
      return configuration.name();
    }
  }
}
