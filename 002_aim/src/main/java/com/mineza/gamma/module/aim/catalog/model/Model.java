/*
 * Holds one model as the catalog stores it, linked by id and kind to its source, optionally to a
 * parent item, and scoped to an environment and organization.
 */
package com.mineza.gamma.module.aim.catalog.model;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinition;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

public record Model(
    UUID id,
    String slug,
    UUID sourceId,
    String sourceKind,
    @Nullable UUID parentId,
    String environmentId,
    String organizationId,
    Instant creationDate,
    Instant updateDate,
    Map<String, String> metadata,
    ModelDefinition definition
) implements CatalogItem {}
