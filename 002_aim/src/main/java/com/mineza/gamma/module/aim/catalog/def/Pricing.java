package com.mineza.gamma.module.aim.catalog.def;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.core.shared.Amounts;

import java.math.BigDecimal;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Price quoted per 1M tokens, with optional cache-read and cache-write rates
 * ({@code null} when not set).
 *
 * @param asOf when the rate was captured.
 */
public record Pricing(
  BigDecimal inputPer1M,
  BigDecimal outputPer1M,
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable BigDecimal cacheReadPer1M,
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @Nullable BigDecimal cacheWritePer1M,
  String currency,
  String asOf
) {

  /**
   * {@code true} when the rate fields (input/output/cache-read/cache-write/currency) match,
   * comparing amounts with {@link Amounts#same}; {@code asOf} is ignored. Two {@code null}s match.
   */
  public static boolean sameRate(@Nullable Pricing rate, @Nullable Pricing other) {
    // One null matches only another null; a null rate never equals a set one.
    if (rate == null || other == null) return rate == other;
    // Amounts.same rather than BigDecimal.equals, which treats 3.0 and 3.00 as different. Currency
    // uses plain equals, so "usd" and "USD" do not match.
    return Amounts.same(rate.inputPer1M(), other.inputPer1M())
        && Amounts.same(rate.outputPer1M(), other.outputPer1M())
        && Amounts.same(rate.cacheReadPer1M(), other.cacheReadPer1M())
        && Amounts.same(rate.cacheWritePer1M(), other.cacheWritePer1M())
        && Objects.equals(rate.currency(), other.currency());
  }

  /** A copy with a fresh {@code asOf} stamp; the rates and currency are preserved. */
  public Pricing withAsOf(String asOf) {
    return new Pricing(inputPer1M, outputPer1M, cacheReadPer1M, cacheWritePer1M, currency, asOf);
  }

  /** A copy with the currency replaced; the rates and {@code asOf} are preserved. */
  public Pricing withCurrency(String currency) {
    // Used by effectivePricing to fill a missing override currency from the suggested pricing.
    return new Pricing(inputPer1M, outputPer1M, cacheReadPer1M, cacheWritePer1M, currency, asOf);
  }
}
