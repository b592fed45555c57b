package com.mineza.gamma.module.aim.core.knowledge.model;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * A knowledge entry, carrying its content either as a {@code uri} or as inline {@code content}; both are checked by
 * {@link com.mineza.gamma.module.aim.core.knowledge.domain_service.KnowledgeValidationDomainService}.
 *
 * @param id surrogate primary key.
 * @param slug natural key of the entry within its environment.
 * @param sourceId references a catalog source registered in the same environment.
 * @param sourceKind denormalized from the source.
 * @param parentId set to {@code null} when a knowledge entry is created.
 * @param environmentId owning environment.
 * @param type optional type discriminant or {@code null}.
 * @param uri URI pointing at the content, or {@code null}.
 * @param content inline body or {@code null}.
 */
@Builder(toBuilder = true)
public record Knowledge(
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
    @Nullable String type,
    @Nullable String uri,
    @Nullable String content
) {
    /**
     * Returns a copy with the mutable fields replaced and the update date set to {@code now}; the slug is expected to
     * be already resolved.
     */
    public Knowledge applyUpdate(
        @Nullable String slug,
        String sourceId,
        @Nullable String sourceKind,
        @Nullable Map<String, String> metadata,
        String name,
        @Nullable String description,
        @Nullable String type,
        @Nullable String uri,
        @Nullable String content,
        Instant now
    ) {
        // toBuilder keeps id, parentId, environmentId, organizationId and creationDate as they
        // are. Every other listed field is overwritten, including with null, so a null argument
        // clears that field rather than keeping the old value. The caller's now becomes updateDate
        // and is not compared with creationDate.
        return toBuilder()
            .slug(slug)
            .sourceId(sourceId)
            .sourceKind(sourceKind)
            .metadata(metadata)
            .name(name)
            .description(description)
            .type(type)
            .uri(uri)
            .content(content)
            .updateDate(now)
            .build();
    }
}
