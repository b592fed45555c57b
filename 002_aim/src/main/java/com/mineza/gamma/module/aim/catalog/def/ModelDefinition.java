package com.mineza.gamma.module.aim.catalog.def;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

/**
 * {@code pricing} is the <em>suggested</em> rate list. The operator-set rate is
 * {@link #pricingOverride}; resolve the effective rate with
 * {@link #effectivePricing(ModelDefinition)}.
 */
public record ModelDefinition(
    @NotBlank String name,
    @NotBlank String queryName,
    String provider,
    String family,
    Integer contextWindow,
    List<String> capabilities,
    Pricing pricing,
    PricingOverride pricingOverride,
    String description) {

  /** Convenience constructor without a pricing override. */
  public ModelDefinition(
      String name,
      String queryName,
      String provider,
      String family,
      Integer contextWindow,
      List<String> capabilities,
      Pricing pricing,
      String description) {
    // With the override null, effectivePricing returns the suggested pricing unchanged.
    this(name, queryName, provider, family, contextWindow, capabilities, pricing, null, description);
  }

  /**
   * The effective rate: the operator {@link #pricingOverride()} when set (as a rate list,
   * falling back to the suggested currency when the override has none), otherwise the
   * suggested {@link #pricing()}, otherwise {@code null}.
   */
  public static Pricing effectivePricing(ModelDefinition definition) {
    if (definition == null) {
      return null;
    }
    PricingOverride override = definition.pricingOverride();
    if (override == null) {
      return definition.pricing();
    }
    // Override rates replace the suggested ones as a whole; a null override rate stays null and is
    // not filled from the suggested rate.
    Pricing flat = override.asPricing();
    // A blank currency counts as unset, the same as null.
    if (flat.currency() != null && !flat.currency().isBlank()) {
      return flat;
    }
    Pricing suggested = definition.pricing();
    // Example: override input 3 with no currency and suggested in USD gives input 3 in USD;
    // without suggested pricing the currency stays null.
    return flat.withCurrency(suggested == null ? null : suggested.currency());
  }
}
