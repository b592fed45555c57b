/*
 * Describes one model as listed in an inventory. It flattens the model's own fields together with
 * the identity, service type, publisher and owner of the provider it belongs to, so each row
 * carries its provider details.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.model.model.PricingOverride;
import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;

import java.time.Instant;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * importedAt is written as a string rather than a number. propagation is dropped from the JSON
 * when null, which ProviderPropagationResponse.from returns when all three of its lists are empty.
 */
public record InventoryModelResponse(
        UUID id,
        String entityId,
        String name,
        @Nullable String sourceModelId,
        ModelTaskType taskType,
        @Nullable String summary,
        @Nullable Pricing pricing,
        @Nullable PricingOverride pricingOverride,
        @JsonFormat(shape = JsonFormat.Shape.STRING) @Nullable Instant importedAt,
        UUID providerId,
        String providerName,
        String providerSlug,
        String providerServiceType,
        ProviderConnection.VertexAi.@Nullable Publisher providerPublisher,
        @Nullable OwnerDto providerOwner,
        @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable ProviderPropagationResponse propagation) {
}
