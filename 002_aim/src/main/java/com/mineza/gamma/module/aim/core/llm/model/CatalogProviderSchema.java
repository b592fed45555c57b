package com.mineza.gamma.module.aim.core.llm.model;

/**
 * A catalog provider and its model override.
 */
public record CatalogProviderSchema(String provider, String modelOverride) {}
