package com.mineza.gamma.module.aim.core.provider.model;

/** Who is asking — feeds the visibility filter on reads. */
public record ProviderViewer(String userId, boolean admin) {}
