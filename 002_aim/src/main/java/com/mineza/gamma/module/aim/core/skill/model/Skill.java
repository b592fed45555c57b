/*
 * Immutable catalog record of a skill, built through a Lombok builder; changes produce new copies
 * via toBuilder or the generated with-methods on the two date fields, never by mutation.
 */
package com.mineza.gamma.module.aim.core.skill.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

@Builder(toBuilder = true)
public record Skill(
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
    String name,
    @Nullable String description,
    @Nullable String version,
    @Nullable List<String> tags,
    @Nullable String content,
    @Nullable String packageRef
) {
    /**
     * Replaces name, description, tags and metadata wholesale, so a null argument clears that
     * field instead of keeping the old value; id, slug, source, version, content, package
     * reference and creation date carry over, and updateDate becomes now.
     */
    public Skill applyMetadataUpdate(String name, @Nullable String description, @Nullable List<String> tags, @Nullable Map<String, String> metadata, Instant now) {
        return toBuilder()
            .name(name)
            .description(description)
            .tags(tags)
            .metadata(metadata)
            .updateDate(now)
            .build();
    }
}
