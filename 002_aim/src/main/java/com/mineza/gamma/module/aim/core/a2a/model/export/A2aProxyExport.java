package com.mineza.gamma.module.aim.core.a2a.model.export;

import org.jspecify.annotations.Nullable;

/**
 * Export data of an A2A proxy.
 */
public record A2aProxyExport(@Nullable String entityId) {}
