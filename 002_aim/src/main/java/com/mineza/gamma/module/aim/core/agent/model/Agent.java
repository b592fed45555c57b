/*
 * Immutable agent record built with Lombok's builder. applyUpdate derives a modified copy for the
 * update use case and keeps the identity, scope and creation fields.
 */
package com.mineza.gamma.module.aim.core.agent.model;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

@Builder(toBuilder = true)
public record Agent(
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
    AgentDefinition definition
) {
    /**
     * Replaces only the caller-editable fields and stamps updateDate. id, parentId, environmentId,
     * organizationId and creationDate carry over, and a null slug or metadata is stored as null.
     */
    public Agent applyUpdate(
        @Nullable String slug,
        String sourceId,
        @Nullable String sourceKind,
        @Nullable Map<String, String> metadata,
        AgentDefinition definition,
        Instant now
    ) {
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
