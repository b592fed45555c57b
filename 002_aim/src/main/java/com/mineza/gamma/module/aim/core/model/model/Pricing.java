package com.mineza.gamma.module.aim.core.model.model;

import com.mineza.gamma.module.aim.core.shared.Amounts;

import java.math.BigDecimal;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Per-million-token rates.
 *
 * <p>{@link #effective} computes the rate to use: a {@link PricingOverride override} when present,
 * otherwise the suggested rate.
 */
public record Pricing(
        @Nullable BigDecimal inputPer1M,
        @Nullable BigDecimal outputPer1M,
        @Nullable BigDecimal cacheReadPer1M,
        @Nullable BigDecimal cacheWritePer1M,
        @Nullable String currency,
        @Nullable String asOf) {

    /**
     * The effective rate for a model: the override's rate (inheriting the suggested rate's currency when the
     * override leaves it unset or blank), else {@code suggested}.
     */
    public static @Nullable Pricing effective(@Nullable Pricing suggested, @Nullable PricingOverride override) {
        if (override == null) {
            return suggested;
        }
        // The result always has a null asOf, because asPricing() does not carry one.
        Pricing flat = override.asPricing();
        if (flat.currency() != null && !flat.currency().isBlank()) {
            return flat;
        }
        // A null or blank override currency borrows the suggested currency, or stays null without
        // a suggested rate. For example, override input 2.50 with blank currency over suggested
        // 3.00 "USD" gives 2.50 "USD".
        return flat.withCurrency(suggested == null ? null : suggested.currency());
    }

    public Pricing withAsOf(@Nullable String asOf) {
        return new Pricing(inputPer1M, outputPer1M, cacheReadPer1M, cacheWritePer1M, currency, asOf);
    }

    public Pricing withCurrency(@Nullable String currency) {
        return new Pricing(inputPer1M, outputPer1M, cacheReadPer1M, cacheWritePer1M, currency, asOf);
    }

    /**
     * Whether two rates carry the same amounts and the same currency. Two absent rates match; a present
     * rate never matches an absent one. {@code asOf} is not compared.
     */
    public static boolean sameRate(@Nullable Pricing rate, @Nullable Pricing other) {
        // Two nulls match; exactly one null gives false.
        if (rate == null || other == null) {
            return rate == other;
        }
        // Currency is compared exactly, so null and blank differ, as do codes in different case.
        return sameAmounts(rate, other) && java.util.Objects.equals(rate.currency(), other.currency());
    }

    /**
     * Whether two rates carry the same amounts, ignoring currency. Null-safe like {@link #sameRate}: two
     * absent rates match, a present rate never matches an absent one.
     */
    public static boolean sameAmounts(@Nullable Pricing rate, @Nullable Pricing other) {
        if (rate == null || other == null) {
            return rate == other;
        }
        // All four amounts must agree. Currency and asOf play no part here.
        return Amounts.same(rate.inputPer1M(), other.inputPer1M())
                && Amounts.same(rate.outputPer1M(), other.outputPer1M())
                && Amounts.same(rate.cacheReadPer1M(), other.cacheReadPer1M())
                && Amounts.same(rate.cacheWritePer1M(), other.cacheWritePer1M());
    }

    /** Instance form of {@link #sameRate}. */
    public boolean sameRateAs(@Nullable Pricing other) {
        return sameRate(this, other);
    }
}
