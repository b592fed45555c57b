package com.mineza.gamma.module.aim.core.knowledge.model;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Mutation applied to an existing knowledge entry.
 *
 * @param entityId optional explicit logical key used to resolve the slug.
 * @param sourceId required id of a catalog source registered in the same environment.
 * @param type optional type discriminant.
 * @param uri new content URI or {@code null}.
 * @param content new inline body or {@code null}.
 */
public record UpdateKnowledgeCommand(
    @Nullable String entityId,
    @Nullable String sourceId,
    @Nullable Map<String, String> metadata,
    @NotBlank String name,
    @Nullable String description,
    @Nullable String type,
    @Nullable String uri,
    @Nullable String content
) {}
