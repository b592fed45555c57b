/*
 * Requested metadata edit for a skill; a null description, tags or metadata clears the stored
 * value, since the update replaces each field.
 */
package com.mineza.gamma.module.aim.core.skill.model;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record UpdateSkillCommand(
    @NotBlank String name,
    @Nullable String description,
    @Nullable List<String> tags,
    @Nullable Map<String, String> metadata
) {}
