/*
 * Carries the input for updating a model, with the same shape as the create command: optional
 * entity id, source id and metadata, and a @NotNull definition.
 */
package com.mineza.gamma.module.aim.core.model.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record UpdateModelCommand(
        @Nullable String entityId,
        @Nullable String sourceId,
        @Nullable Map<String, String> metadata,
        @NotNull ModelDefinition definition) {}
