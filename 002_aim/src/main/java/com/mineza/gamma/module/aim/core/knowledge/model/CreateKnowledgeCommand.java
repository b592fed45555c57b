package com.mineza.gamma.module.aim.core.knowledge.model;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * @param entityId optional explicit logical key used to derive the slug together with {@code name}.
 * @param sourceId required id of a catalog source registered in the same environment.
 * @param type optional type discriminant.
 * @param uri content source URI or {@code null}.
 * @param content inline content body or {@code null}.
 */
public record CreateKnowledgeCommand(
    @Nullable String entityId,
    @Nullable String sourceId,
    @Nullable Map<String, String> metadata,
    @NotBlank String name,
    @Nullable String description,
    @Nullable String type,
    @Nullable String uri,
    @Nullable String content
) {}
