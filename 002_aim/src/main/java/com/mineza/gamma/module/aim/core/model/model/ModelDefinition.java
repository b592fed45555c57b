package com.mineza.gamma.module.aim.core.model.model;

import com.mineza.gamma.module.aim.core.model.domain_service.PricingOverrides;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

public record ModelDefinition(
        @NotBlank String name,
        @NotBlank String queryName,
        @Nullable String provider,
        @Nullable String family,
        @Nullable Integer contextWindow,
        @Nullable List<String> capabilities,
        @Nullable Pricing pricing,
        @Nullable PricingOverride pricingOverride,
        @Nullable String description) {

    /**
     * Constructor for a definition with no pricing override.
     */
    public ModelDefinition(
            String name,
            String queryName,
            @Nullable String provider,
            @Nullable String family,
            @Nullable Integer contextWindow,
            @Nullable List<String> capabilities,
            @Nullable Pricing pricing,
            @Nullable String description) {
        // A null override makes effectivePricing() fall back to the suggested pricing.
        this(name, queryName, provider, family, contextWindow, capabilities, pricing, null, description);
    }

    /** The effective rate: the override when set (see {@link Pricing#effective}), otherwise {@link #pricing()}. */
    public @Nullable Pricing effectivePricing() {
        return Pricing.effective(pricing, pricingOverride);
    }

    /** {@code true} when a pricing override is set. */
    public boolean hasPricingOverride() {
        return pricingOverride != null;
    }

    /**
     * A copy whose override is validated by {@link PricingOverrides} against this definition's suggested
     * rate and the previously stored override. A definition with no override is returned unchanged.
     */
    public ModelDefinition withValidatedPricingOverride(
            @Nullable PricingOverride previous,
            @Nullable String updatedBy,
            @Nullable String updatedByName,
            java.time.Instant now) {
        // With no override there is nothing to validate. In that case previous is ignored and no
        // provenance is stamped.
        if (pricingOverride == null) {
            return this;
        }
        // Only the override is swapped for the validated one. The suggested pricing and all other
        // fields are copied as they are.
        return withPricingOverride(
                PricingOverrides.validated(pricing, pricingOverride, previous, updatedBy, updatedByName, now));
    }

    private ModelDefinition withPricingOverride(@Nullable PricingOverride override) {
        return new ModelDefinition(
                name, queryName, provider, family, contextWindow, capabilities, pricing, override, description);
    }
}
