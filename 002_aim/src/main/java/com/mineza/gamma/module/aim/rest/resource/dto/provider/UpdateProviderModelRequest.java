/*
 * Changes to one provider model. clearPricingOverride is a primitive, so an omitted flag reads as
 * false rather than null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.mineza.gamma.module.aim.core.model.model.PricingOverride;

import org.jspecify.annotations.Nullable;

public record UpdateProviderModelRequest(
        @Nullable String taskType,
        @Nullable String summary,
        @Nullable PricingOverride pricingOverride,
        boolean clearPricingOverride) {
}
