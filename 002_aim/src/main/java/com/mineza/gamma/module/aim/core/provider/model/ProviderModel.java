package com.mineza.gamma.module.aim.core.provider.model;

import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.model.model.PricingOverride;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record ProviderModel(
    String name,
    @Nullable String sourceModelId,
    @Nullable ModelTaskType taskType,
    @Nullable String summary,
    @Nullable Pricing pricing,
    @Nullable PricingOverride pricingOverride,
    @Nullable Instant importedAt,
    @Nullable RegistryModelRef registryRef) {

  /**
   * Only name is required. importedAt is cut to milliseconds, so equality ignores finer precision.
   */
  public ProviderModel {
    Objects.requireNonNull(name, "name is required");
    importedAt = importedAt == null ? null : importedAt.truncatedTo(ChronoUnit.MILLIS);
  }

  /**
   * Leaves registryRef null.
   */
  public ProviderModel(
      String name,
      @Nullable String sourceModelId,
      @Nullable ModelTaskType taskType,
      @Nullable String summary,
      @Nullable Pricing pricing,
      @Nullable PricingOverride pricingOverride,
      @Nullable Instant importedAt) {
    this(name, sourceModelId, taskType, summary, pricing, pricingOverride, importedAt, null);
  }

  /**
   * Only name and source id are set; everything else is null.
   */
  public ProviderModel(String name, @Nullable String sourceModelId) {
    this(name, sourceModelId, null, null, null, null, null, null);
  }

  /**
   * Every other field is carried over unchanged.
   */
  public ProviderModel withRegistryRef(@Nullable RegistryModelRef ref) {
    return new ProviderModel(
        name, sourceModelId, taskType, summary, pricing, pricingOverride, importedAt, ref);
  }

  /** Replaces the stored pricing; the override is kept as is. */
  public ProviderModel withPricing(@Nullable Pricing pricing) {
    return new ProviderModel(
        name, sourceModelId, taskType, summary, pricing, pricingOverride, importedAt, registryRef);
  }

  /**
   * The identifier a caller sends the service: {@code sourceModelId} when set and not blank, else
   * the display {@code name}.
   */
  public String upstreamName() {
    // A blank sourceModelId falls back to name. With sourceModelId "  " and name "gpt-4o", this
    // gives "gpt-4o".
    return sourceModelId != null && !sourceModelId.isBlank() ? sourceModelId : name;
  }

  /** The pricing that applies, combining the stored pricing with its override. */
  public @Nullable Pricing effectivePricing() {
    return Pricing.effective(pricing, pricingOverride);
  }

  /**
   * Every other field, including registryRef, is kept.
   */
  public ProviderModel withSummary(String summary) {
    return new ProviderModel(
        name, sourceModelId, taskType, summary, pricing, pricingOverride, importedAt, registryRef);
  }

  /**
   * The model identity within a provider, derived from the provider id and the model name, so the
   * same model always gets the same id.
   */
  public UUID idIn(UUID providerId) {
    // A name-based (MD5, version 3) UUID of "<providerId>/<name>". It is case-sensitive, and
    // renaming a model gives it a new id.
    return UUID.nameUUIDFromBytes((providerId + "/" + name).getBytes(StandardCharsets.UTF_8));
  }
}
