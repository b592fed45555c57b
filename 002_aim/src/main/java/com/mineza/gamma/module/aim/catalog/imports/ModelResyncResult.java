package com.mineza.gamma.module.aim.catalog.imports;

/**
 * Counts from one model-price resync pass.
 */
public record ModelResyncResult(int updated, int unchanged, int notInRegistry,
        int newAvailable, int providersRemoved, int failed) {}
