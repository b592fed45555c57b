/*
 * Body for creating a schema: a required name up to 255 characters, required text and optional
 * targets.
 */
package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Set;

public record AuthzSchemaCreateRequest(@NotBlank @Size(max = 255) String name, @NotBlank String schema, Set<@Size(max = 320) String> targets) {}
