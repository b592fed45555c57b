package com.mineza.gamma.module.aim.catalog.model;

import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;
import java.time.Instant;
import java.util.UUID;

/** A source of catalog items, as the catalog stores it. */
public record CatalogSource(
    UUID id,
    String sourceKind,
    String environmentId,
    String organizationId,
    Instant creationDate,
    Instant updateDate,
    SourceDefinition definition
) {}
