package com.mineza.gamma.module.aim.core.model.model;

import java.math.BigDecimal;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * A rate override for a single model. When present on a {@link ModelDefinition},
 * {@link ModelDefinition#effectivePricing()} uses this rate instead of {@link ModelDefinition#pricing()};
 * both are kept.
 *
 * <p>{@code updatedAt} (ISO-8601 instant), {@code updatedBy} and {@code updatedByName} are provenance.
 */
public record PricingOverride(
        @Nullable BigDecimal inputPer1M,
        @Nullable BigDecimal outputPer1M,
        @Nullable BigDecimal cacheReadPer1M,
        @Nullable BigDecimal cacheWritePer1M,
        @Nullable String currency,
        @Nullable String updatedAt,
        @Nullable String updatedBy,
        @Nullable String updatedByName) {

    /** The flat rate this override represents. */
    public Pricing asPricing() {
        // Provenance is dropped and asOf is left null. The result therefore holds only the rates
        // and the currency.
        return new Pricing(inputPer1M, outputPer1M, cacheReadPer1M, cacheWritePer1M, currency, null);
    }

    /** Whether two overrides set the same rate, amounts and currency. */
    public boolean sameRateAs(@Nullable PricingOverride other) {
        // Provenance is ignored. Overrides set by different users at different times still match
        // when their amounts and currency agree.
        return other != null && Pricing.sameRate(asPricing(), other.asPricing());
    }

    /**
     * Whether this override carries the same amounts as {@code suggested}, regardless of currency.
     * {@code false} against a {@code null} {@code suggested}.
     */
    public boolean matches(@Nullable Pricing suggested) {
        // Currency is not compared, so equal amounts in a different currency still count as a
        // match.
        return suggested != null && Pricing.sameAmounts(asPricing(), suggested);
    }

    /** A copy whose provenance is stamped as set now by the given actor. */
    public PricingOverride stampedNow(
            @Nullable String updatedBy, @Nullable String updatedByName, java.time.Instant now) {
        // Instant.toString yields the ISO-8601 UTC form that updatedAt is documented to hold.
        return withProvenance(now.toString(), updatedBy, updatedByName);
    }

    /** A copy whose provenance is restored from a prior override. */
    public PricingOverride stampedAs(PricingOverride previous) {
        // previous must be non-null. Its three provenance fields are copied as they are, even when
        // they are null.
        return withProvenance(previous.updatedAt(), previous.updatedBy(), previous.updatedByName());
    }

    /** A copy with all provenance cleared. */
    public PricingOverride withoutProvenance() {
        return withProvenance(null, null, null);
    }

    /** A copy with the given currency; provenance is kept. */
    public PricingOverride withCurrency(@Nullable String currency) {
        return new PricingOverride(
                inputPer1M, outputPer1M, cacheReadPer1M, cacheWritePer1M, currency, updatedAt, updatedBy,
                updatedByName);
    }

    private PricingOverride withProvenance(
            @Nullable String updatedAt, @Nullable String updatedBy, @Nullable String updatedByName) {
        return new PricingOverride(
                inputPer1M, outputPer1M, cacheReadPer1M, cacheWritePer1M, currency, updatedAt, updatedBy,
                updatedByName);
    }
}
