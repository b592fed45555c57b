/*
 * Summary row of a subscription, a subset of the detail view without the owner, client credentials
 * or keys.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionConsumerStatus;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;

import org.jspecify.annotations.Nullable;

/**
 * Dates are strings, so they are formatted before this record is built, and each of them may be
 * null.
 */
public record SubscriptionResponse(
        String id,
        String applicationId,
        @Nullable String applicationName,
        String planId,
        SubscriptionStatus status,
        @Nullable SubscriptionConsumerStatus consumerStatus,
        @Nullable String subscribedBy,
        @Nullable String createdAt,
        @Nullable String updatedAt,
        @Nullable String processedAt,
        @Nullable String startingAt,
        @Nullable String endingAt
) {}
