package com.mineza.gamma.module.aim.catalog.def;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

/** An operator cost override carried on the catalog model, with optional audit-trail fields. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record PricingOverride(
  @Nullable BigDecimal inputPer1M,
  @Nullable BigDecimal outputPer1M,
  @Nullable BigDecimal cacheReadPer1M,
  @Nullable BigDecimal cacheWritePer1M,
  @Nullable String currency,
  @Nullable String updatedAt,
  @Nullable String updatedBy,
  // the actor's display name
  @Nullable String updatedByName
) {

  /**
   * The override as a {@link Pricing} rate list. The {@code asOf} stamp is left {@code null}.
   */
  public Pricing asPricing() {
    // Audit fields are dropped here; a null or blank currency is left for effectivePricing to fill
    // from the suggested pricing.
    return new Pricing(inputPer1M, outputPer1M, cacheReadPer1M, cacheWritePer1M, currency, null);
  }
}
