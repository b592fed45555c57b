package com.mineza.gamma.module.aim.core.source.model;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/** A catalog source with its mechanism-specific definition. */
public record Source(
    String id,
    String sourceKind,
    @Nullable String environmentId,
    @Nullable String organizationId,
    Instant creationDate,
    Instant updateDate,
    SourceDefinition definition
) {}
