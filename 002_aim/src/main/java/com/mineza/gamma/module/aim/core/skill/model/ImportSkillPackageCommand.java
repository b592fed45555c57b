/*
 * Carries an uploaded skill archive's raw bytes and its origin; a null or blank filename makes the
 * import fall back to the manifest name.
 */
package com.mineza.gamma.module.aim.core.skill.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

public record ImportSkillPackageCommand(
    @NotNull byte[] zipBytes,
    @Nullable String filename,
    @NotBlank String sourceId,
    @NotBlank String sourceKind
) {}
