/*
 * Wire form of plan restrictions with an optional rate limit and quota, each validated on its own
 * through @Valid and converted to the core PlanRestrictions by toCore. Both nested records have
 * the same ten fields and the same cross-field check that some limit is set. resourceFiltering is
 * only checked, never converted.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRestrictions;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Null;

import org.jspecify.annotations.Nullable;

/**
 * Representation of the plan restrictions.
 *
 * <p>{@link #resourceFiltering()} is accepted as free-form JSON only so that a non-null value can be rejected:
 * resource filtering is not available on AI proxy plans.</p>
 */
public record PlanRestrictionsDto(
        @Valid @Nullable RateLimitDto rateLimit,
        @Valid @Nullable QuotaDto quota,
        @Null(message = "Resource filtering is not available on AI proxy plans.") @Nullable JsonNode resourceFiltering
) {

    /**
     * Absent sections stay null in the core object, and only rateLimit and quota are passed on, so
     * resourceFiltering never reaches the core model.
     */
    public PlanRestrictions toCore() {
        return new PlanRestrictions(rateLimit == null ? null : rateLimit.toCore(),
                quota == null ? null : quota.toCore());
    }

    /**
     * Rate limit settings: limit must be at least 0 and periodTime at least 1, and the period unit
     * and error strategy are required.
     */
    public record RateLimitDto(
            @Nullable String key,
            boolean useKeyOnly,
            @Min(0) long limit,
            @Nullable String dynamicLimit,
            @Min(1) long periodTime,
            @NotNull PlanRestrictions.RatePeriodUnit periodTimeUnit,
            @Nullable String dynamicPeriodTime,
            @NotNull PlanRestrictions.ErrorStrategy errorStrategy,
            boolean async,
            boolean addHeaders) {
        @JsonIgnore
        @AssertTrue(message = "A rate limit needs a limit greater than 0 or a dynamic limit.")
        public boolean isLimitSet() {
            return limit > 0 || (dynamicLimit != null && !dynamicLimit.isBlank());
        }

        /**
         * Called from the outer toCore; copies every field in declaration order.
         */
        PlanRestrictions.RateLimit toCore() {
            return new PlanRestrictions.RateLimit(key, useKeyOnly, limit, dynamicLimit, periodTime, periodTimeUnit,
                    dynamicPeriodTime, errorStrategy, async, addHeaders);
        }
    }

    /**
     * Same fields and constraints as RateLimitDto, except that the period unit is a
     * QuotaPeriodUnit.
     */
    public record QuotaDto(
            @Nullable String key,
            boolean useKeyOnly,
            @Min(0) long limit,
            @Nullable String dynamicLimit,
            @Min(1) long periodTime,
            @NotNull PlanRestrictions.QuotaPeriodUnit periodTimeUnit,
            @Nullable String dynamicPeriodTime,
            @NotNull PlanRestrictions.ErrorStrategy errorStrategy,
            boolean async,
            boolean addHeaders) {
        @JsonIgnore
        @AssertTrue(message = "A quota needs a limit greater than 0 or a dynamic limit.")
        public boolean isLimitSet() {
            return limit > 0 || (dynamicLimit != null && !dynamicLimit.isBlank());
        }

        PlanRestrictions.Quota toCore() {
            return new PlanRestrictions.Quota(key, useKeyOnly, limit, dynamicLimit, periodTime, periodTimeUnit,
                    dynamicPeriodTime, errorStrategy, async, addHeaders);
        }
    }
}
