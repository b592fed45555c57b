/*
 * Immutable stored MCP resource. The builder with toBuilder lets use cases copy a record with
 * changed fields, and applyUpdate is the path updates take to produce a new instance.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.model;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

@Builder(toBuilder = true)
public record McpResource(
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
    McpResourceDefinition definition
) {
    /**
     * Returns a copy with the editable fields replaced and updateDate set to now. id,
     * environmentId, organizationId and creationDate carry over unchanged, so an update cannot
     * move a resource to another environment or reset its creation time. A null slug or metadata
     * argument clears that field.
     */
    public McpResource applyUpdate(
        @Nullable String slug,
        String sourceId,
        @Nullable String sourceKind,
        @Nullable String parentId,
        @Nullable Map<String, String> metadata,
        McpResourceDefinition definition,
        Instant now
    ) {
        return this.toBuilder()
            .slug(slug)
            .sourceId(sourceId)
            .sourceKind(sourceKind)
            .parentId(parentId)
            .metadata(metadata)
            .definition(definition)
            .updateDate(now)
            .build();
    }
}
