/*
 * Body for updating a provider. Unlike in CreateProviderRequest, visibility must be non-null here,
 * and the connection and each listed model are validated through @Valid.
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
 * models may be null, and a null list skips the cascaded model checks.
 */
public record UpdateProviderRequest(
    @NotBlank String name,
    @NotBlank String slug,
    @NotNull ProviderVisibility visibility,
    @NotNull(message = "connection is required and its type must be one of: "
        + "openai-compatible, azure-foundry, anthropic, gemini, vertex-ai")
    @Valid ProviderConnectionRequest connection,
    @Nullable UUID authProfileId,
    @Nullable @Valid List<ProviderModelRequest> models) {
}
