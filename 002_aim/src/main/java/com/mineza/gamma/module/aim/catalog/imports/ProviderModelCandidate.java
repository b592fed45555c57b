package com.mineza.gamma.module.aim.catalog.imports;

import com.mineza.gamma.module.aim.catalog.def.Pricing;

import java.util.List;

/**
 * A model offered by a provider as an <em>import candidate</em>.
 */
public record ProviderModelCandidate(
    String id,
    String name,
    String description,
    String family,
    Integer contextWindow,
    List<String> capabilities,
    Pricing pricing) {}
