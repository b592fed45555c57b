/*
 * Describes the optional rate limit and quota a plan is created with. RateLimit and Quota have the
 * same fields and differ only in their period unit enum, so a change to one shape usually belongs
 * in both. Either record, or both, may be null on a plan.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

/** The rate limit and quota a plan is created with; either may be absent. */
public record PlanRestrictions(@Nullable RateLimit rateLimit, @Nullable Quota quota) {
    /**
     * Units a rate limit period may use, from seconds up to days.
     */
    public enum RatePeriodUnit {
        SECONDS,
        MINUTES,
        HOURS,
        DAYS,
    }

    /**
     * Units a quota period may use, from hours up to months. A quota cannot be counted in seconds
     * or minutes.
     */
    public enum QuotaPeriodUnit {
        HOURS,
        DAYS,
        WEEKS,
        MONTHS,
    }

    /**
     * What the limit does when it hits an internal error.
     */
    public enum ErrorStrategy {
        BLOCK_ON_INTERNAL_ERROR,
        FALLBACK_PASS_THROUGH,
    }

    /**
     * Holds a fixed limit and period next to nullable dynamic alternatives.
     */
    public record RateLimit(
        @Nullable String key,
        boolean useKeyOnly,
        long limit,
        @Nullable String dynamicLimit,
        long periodTime,
        RatePeriodUnit periodTimeUnit,
        @Nullable String dynamicPeriodTime,
        ErrorStrategy errorStrategy,
        boolean async,
        boolean addHeaders
    ) {}

    /**
     * Has the same fields as RateLimit, but its period uses QuotaPeriodUnit.
     */
    public record Quota(
        @Nullable String key,
        boolean useKeyOnly,
        long limit,
        @Nullable String dynamicLimit,
        long periodTime,
        QuotaPeriodUnit periodTimeUnit,
        @Nullable String dynamicPeriodTime,
        ErrorStrategy errorStrategy,
        boolean async,
        boolean addHeaders
    ) {}
}
