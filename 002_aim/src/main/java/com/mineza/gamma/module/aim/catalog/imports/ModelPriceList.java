package com.mineza.gamma.module.aim.catalog.imports;

import java.util.List;

/**
 * One provider's price list, parsed from {@code model-price-lists.json}.
 */
public record ModelPriceList(
    String id,
    String name,
    String description,
    String pricingAsOf,
    List<ProviderModelCandidate> models) {}
