/*
 * Describes one model of a provider and appears in ProviderResponse and
 * TestProviderConnectionResponse. id and entityId may be null, taskType is the typed
 * ModelTaskType, and importedAt is written as text rather than as a number.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.model.model.PricingOverride;
import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;

import java.time.Instant;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record ProviderModelDto(
        @Nullable UUID id,
        @Nullable String entityId,
        String name,
        @Nullable String sourceModelId,
        ModelTaskType taskType,
        @Nullable String summary,
        @Nullable Pricing pricing,
        @Nullable PricingOverride pricingOverride,
        @JsonFormat(shape = JsonFormat.Shape.STRING) @Nullable Instant importedAt) {
}
