/*
 * Asks about a slug, which must be non-blank. providerId is optional and may be null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record VerifyProviderSlugRequest(
    @NotBlank String slug,
    @Nullable UUID providerId) {
}
