/*
 * Body for a connection test. The connection is required and its checks are cascaded, while
 * authProfileId and providerId may be omitted.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record TestProviderConnectionRequest(
    @NotNull(message = "connection is required and its type must be one of: "
        + "openai-compatible, azure-foundry, anthropic, gemini, vertex-ai")
    @Valid ProviderConnectionRequest connection,
    @Nullable UUID authProfileId,
    @Nullable UUID providerId) {
}
