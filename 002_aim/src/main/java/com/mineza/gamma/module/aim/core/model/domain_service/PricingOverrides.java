package com.mineza.gamma.module.aim.core.model.domain_service;

import com.mineza.gamma.module.aim.core.model.exception.InvalidModelException;
import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.model.model.PricingOverride;

import java.math.BigDecimal;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Validates a manually-entered {@link PricingOverride} against the canonical suggestion before it
 * is persisted. An override is a rate-per-million customisation of a model's suggested price, so
 * its currency must agree with the suggestion's. The currency may be omitted (it then defaults to
 * the suggestion's) but must never disagree with it.
 */
public final class PricingOverrides {

    private PricingOverrides() {}

    /**
     * Resolves the override to persist: {@code null} when the customisation matches the suggested
     * price (nothing to override), otherwise the validated override, provenance-stamped and
     * defaulted to the suggested currency.
     *
     * @param suggested the canonical suggested price, or {@code null} for a model without one
     * @param submitted the submitted override, or {@code null} to clear any existing one
     * @param previous the override already stored on the model, if any — its provenance is kept
     *     when the rates are unchanged
     * @param updatedBy id of the user saving the override
     * @param updatedByName display name of that user
     * @param now timestamp stamped when the rates actually change
     * @return the override to persist, or {@code null}
     * @throws InvalidModelException when the submitted override is incomplete, negative, or in a
     *     different currency than the suggested price
     */
    public static @Nullable PricingOverride validated(
            @Nullable Pricing suggested,
            @Nullable PricingOverride submitted,
            @Nullable PricingOverride previous,
            @Nullable String updatedBy,
            @Nullable String updatedByName,
            Instant now) {
        // A null submission clears any stored override.
        if (submitted == null) {
            return null;
        }
        // Missing or negative rates are rejected before the currency check, so those errors take
        // precedence over a currency mismatch.
        requireRates(submitted);
        // Provenance is stripped so the comparisons below look at rates and currency only. A blank
        // currency takes the suggestion's.
        PricingOverride rate = submitted.withoutProvenance().withCurrency(resolveCurrency(suggested, submitted));
        // An override equal to the suggested price is not stored.
        if (rate.matches(suggested)) {
            return null;
        }
        // When the rates are unchanged, the previous author and timestamp are kept. Otherwise the
        // saving user and now are stamped.
        return rate.sameRateAs(previous) ? rate.stampedAs(previous) : rate.stampedNow(updatedBy, updatedByName, now);
    }

    /**
     * A custom price must name both an input and an output rate; a half-filled override is
     * rejected, and no rate may be negative.
     *
     * @param submitted the submitted override
     * @throws InvalidModelException when a rate is missing or negative
     */
    public static void requireRates(PricingOverride submitted) {
        // Input and output rates are mandatory. Cache rates may be omitted but, when given, must
        // not be negative.
        requireRate(submitted.inputPer1M());
        requireRate(submitted.outputPer1M());
        optionalRate(submitted.cacheReadPer1M());
        optionalRate(submitted.cacheWritePer1M());
    }

    private static void requireRate(@Nullable BigDecimal rate) {
        if (rate == null) {
            throw new InvalidModelException(
                    "pricingOverride.incomplete", "A custom price needs both an input and an output rate per 1M tokens");
        }
        optionalRate(rate);
    }

    private static void optionalRate(@Nullable BigDecimal rate) {
        // Zero is accepted; only values below zero are rejected.
        if (rate != null && rate.signum() < 0) {
            throw new InvalidModelException("pricingOverride.negative", "A custom price cannot be negative");
        }
    }

    /**
     * Resolves the currency the override will be priced in : the suggestion's own when the override
     * leaves it blank, the override's when no suggestion exists, and an error when both are named
     * but disagree.
     *
     * @param suggested the canonical suggested price, or {@code null} when there is none
     * @param submitted the submitted override
     * @return the currency the override will be priced in, or {@code null} when neither side names
     *     one
     * @throws InvalidModelException when both name a currency and they differ
     */
    private static @Nullable String resolveCurrency(@Nullable Pricing suggested, PricingOverride submitted) {
        String suggestedCurrency = suggested == null ? null : suggested.currency();
        // A blank currency counts as not given.
        String requestedCurrency = submitted.currency() == null || submitted.currency().isBlank()
                ? null
                : submitted.currency();
        if (suggestedCurrency != null && requestedCurrency != null) {
            // The comparison ignores case. On a match the suggestion's spelling is kept, so "usd"
            // against "USD" yields "USD".
            if (!suggestedCurrency.equalsIgnoreCase(requestedCurrency)) {
                throw new InvalidModelException(
                        "pricingOverride.currency.mismatch",
                        "A custom price must stay in the currency of the suggested price (" + suggestedCurrency + ")");
            }
            return suggestedCurrency;
        }
        // Returns null when neither side names a currency.
        return requestedCurrency != null ? requestedCurrency : suggestedCurrency;
    }
}
