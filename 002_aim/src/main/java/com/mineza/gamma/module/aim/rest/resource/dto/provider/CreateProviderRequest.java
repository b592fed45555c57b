/*
 * Carries the body for creating a provider. A blank name or slug, or a null connection, fails Bean
 * Validation, and @Valid cascades the checks into the connection.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.mineza.gamma.module.aim.core.provider.model.ProviderVisibility;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * visibility has no constraint here, so an absent value arrives as null. models may be null or
 * omitted.
 */
public record CreateProviderRequest(
    @NotBlank String name,
    @NotBlank String slug,
    ProviderVisibility visibility,
    @NotNull(message = "connection is required and its type must be one of: "
        + "openai-compatible, azure-foundry, anthropic, gemini, vertex-ai")
    @Valid ProviderConnectionRequest connection,
    @Nullable UUID authProfileId,
    @Nullable @Valid List<ProviderModelRequest> models) {
}
