package com.mineza.gamma.module.aim.core.provider.model;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** A provider model flattened together with the provider it belongs to. */
public record ProviderModelEntry(
    UUID providerId,
    String providerName,
    String providerSlug,
    @Nullable String providerOwner,
    String providerServiceType,
    // The publisher the provider's connection catalogues its models under, or null where it has
    // none.
    ProviderConnection.VertexAi.@Nullable Publisher providerPublisher,
    ProviderModel model) {

  /**
   * Copies the provider's fields at call time. Later changes to the provider do not show through.
   */
  public static ProviderModelEntry of(Provider provider, ProviderModel model) {
    return new ProviderModelEntry(
        provider.id(),
        provider.name(),
        provider.slug(),
        provider.owner(),
        provider.connection().serviceType(),
        provider.connection().modelPublisher(),
        model);
  }

  /**
   * This matches ProviderEntityId's UUID fallback for the same model.
   */
  public UUID modelId() {
    return model.idIn(providerId);
  }

  /**
   * It depends on the provider slug, so a slug change changes this id.
   */
  public String entityId() {
    return ProviderEntityId.ofModel(providerSlug, providerId, model);
  }
}
