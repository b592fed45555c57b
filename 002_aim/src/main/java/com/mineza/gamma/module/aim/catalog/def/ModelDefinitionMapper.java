package com.mineza.gamma.module.aim.catalog.def;

/**
 * Maps between the catalog-facing {@link ModelDefinition} and the core
 * {@link com.mineza.gamma.module.aim.core.model.model.ModelDefinition},
 * including pricing and the pricing override with its audit fields.
 */
public final class ModelDefinitionMapper {

  private ModelDefinitionMapper() {}

  /**
   * Convert a catalog {@link ModelDefinition} into the core model definition,
   * carrying the {@code pricingOverride} audit fields over by name.
   */
  public static com.mineza.gamma.module.aim.core.model.model.ModelDefinition toCore(ModelDefinition model) {
    // Read path: updatedAt, updatedBy and updatedByName survive the conversion.
    return toCore(model, false);
  }

  /**
   * The write boundary: like {@link #toCore}, but any audit trail carried on the
   * pricing override is dropped.
   */
  public static com.mineza.gamma.module.aim.core.model.model.ModelDefinition toCoreForWrite(ModelDefinition model) {
    // Used where the model arrives from a request, so a client-supplied audit trail is not written
    // through.
    return toCore(model, true);
  }

  private static com.mineza.gamma.module.aim.core.model.model.ModelDefinition toCore(
      ModelDefinition model, boolean dropOverrideProvenance) {
    // Null in, null out; every mapper method here follows this.
    if (model == null) return null;
    // Converted first so the drop step below works on the core override and can skip a null one.
    var override = toCoreOverride(model.pricingOverride());
    // Argument order must match the core constructor; only pricing and override are converted, the
    // capabilities list is passed by reference.
    return new com.mineza.gamma.module.aim.core.model.model.ModelDefinition(
        model.name(),
        model.queryName(),
        model.provider(),
        model.family(),
        model.contextWindow(),
        model.capabilities(),
        toCorePricing(model.pricing()),
        dropOverrideProvenance && override != null ? override.withoutProvenance() : override,
        model.description());
  }

  /**
   * Convert a core model definition into the catalog-facing
   * {@link ModelDefinition}.
   */
  public static ModelDefinition toCatalog(com.mineza.gamma.module.aim.core.model.model.ModelDefinition core) {
    if (core == null) return null;
    return new ModelDefinition(
        core.name(),
        core.queryName(),
        core.provider(),
        core.family(),
        core.contextWindow(),
        core.capabilities(),
        toCatalogPricing(core.pricing()),
        toCatalogOverride(core.pricingOverride()),
        core.description());
  }

  /** Core pricing → catalog {@link Pricing} (field-for-field). */
  public static Pricing toCatalogPricing(com.mineza.gamma.module.aim.core.model.model.Pricing core) {
    // All six fields cross over, asOf included, unlike sameRate which ignores asOf.
    return core == null ? null : new Pricing(core.inputPer1M(), core.outputPer1M(), core.cacheReadPer1M(), core.cacheWritePer1M(), core.currency(), core.asOf());
  }

  /**
   * Catalog {@link Pricing} → core pricing (field-for-field, and symmetric with
   * {@link #toCatalogPricing}).
   */
  public static com.mineza.gamma.module.aim.core.model.model.Pricing toCorePricing(Pricing catalog) {
    // Must stay the exact mirror of toCatalogPricing so a round trip keeps all six fields.
    return catalog == null ? null : new com.mineza.gamma.module.aim.core.model.model.Pricing(catalog.inputPer1M(), catalog.outputPer1M(), catalog.cacheReadPer1M(), catalog.cacheWritePer1M(), catalog.currency(), catalog.asOf());
  }

  /**
   * All eight fields are copied, audit fields included.
   */
  private static PricingOverride toCatalogOverride(
      com.mineza.gamma.module.aim.core.model.model.PricingOverride core) {
    return core == null
        ? null
        : new PricingOverride(
            core.inputPer1M(),
            core.outputPer1M(),
            core.cacheReadPer1M(),
            core.cacheWritePer1M(),
            core.currency(),
            core.updatedAt(),
            core.updatedBy(),
            core.updatedByName());
  }

  /**
   * Audit fields are copied too; only the toCoreForWrite path strips them afterwards.
   */
  private static com.mineza.gamma.module.aim.core.model.model.PricingOverride toCoreOverride(
      PricingOverride override) {
    return override == null
        ? null
        : new com.mineza.gamma.module.aim.core.model.model.PricingOverride(
            override.inputPer1M(),
            override.outputPer1M(),
            override.cacheReadPer1M(),
            override.cacheWritePer1M(),
            override.currency(),
            override.updatedAt(),
            override.updatedBy(),
            override.updatedByName());
  }

}
