package com.mineza.gamma.module.aim.core.source.model;

/** Counts produced by one model resync. */
public record ModelResyncResult(int updated, int unchanged, int notInRegistry, int newAvailable, int providersRemoved, int failed) {}
