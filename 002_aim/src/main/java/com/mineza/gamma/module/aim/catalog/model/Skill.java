/*
 * Holds one skill as the catalog stores it, linked by id and kind to its source, optionally to a
 * parent item, and scoped to an environment and organization.
 */
package com.mineza.gamma.module.aim.catalog.model;

import com.mineza.gamma.module.aim.catalog.def.SkillDefinition;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

public record Skill(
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
    SkillDefinition definition
) implements CatalogItem {}
