/*
 * Describes one model to attach to a provider. Only name must be non-blank, and taskType is plain
 * text here. When registryRef is present, it is validated so that both of its ids are non-blank.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.mineza.gamma.module.aim.core.model.model.PricingOverride;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import org.jspecify.annotations.Nullable;

public record ProviderModelRequest(
        @NotBlank String name,
        @Nullable String sourceModelId,
        @Nullable String taskType,
        @Nullable String summary,
        @Nullable PricingOverride pricingOverride,
        @Nullable @Valid RegistryRef registryRef) {

    /**
     * Shorthand that leaves taskType, summary, pricingOverride and registryRef null.
     */
    public ProviderModelRequest(String name, @Nullable String sourceModelId) {
        this(name, sourceModelId, null, null, null, null);
    }

    /**
     * Shorthand that leaves pricingOverride and registryRef null.
     */
    public ProviderModelRequest(String name, @Nullable String sourceModelId,
                                @Nullable String taskType, @Nullable String summary) {
        this(name, sourceModelId, taskType, summary, null, null);
    }

    public record RegistryRef(@NotBlank String templateId, @NotBlank String modelId) {
    }
}
