/*
 * An immutable model record that joins identity, source and scoping ids, timestamps, metadata and
 * a ModelDefinition, where applyUpdate builds an updated copy.
 */
package com.mineza.gamma.module.aim.core.model.model;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * toBuilder = true lets applyUpdate start from the current values, so id, parentId, environmentId,
 * organizationId and creationDate carry over unchanged.
 */
@Builder(toBuilder = true)
public record Model(
        String id,
        @Nullable String slug,
        String sourceId,
        @Nullable String sourceKind,
        @Nullable String parentId,
        @Nullable String environmentId,
        @Nullable String organizationId,
        @With Instant creationDate,
        @With Instant updateDate,
        @Nullable Map<String, String> metadata,
        ModelDefinition definition) {

    public Model applyUpdate(
            @Nullable String slug,
            String sourceId,
            @Nullable String sourceKind,
            @Nullable Map<String, String> metadata,
            ModelDefinition definition,
            Instant now) {
        // Each argument replaces its field, so a null slug, sourceKind or metadata clears the
        // stored value instead of keeping it.
        return toBuilder()
                .slug(slug)
                .sourceId(sourceId)
                .sourceKind(sourceKind)
                .metadata(metadata)
                .definition(definition)
                .updateDate(now)
                .build();
    }
}
