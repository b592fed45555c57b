/*
 * Holds an application's subscription to a plan: its status, an optional consumer status, the
 * subscriber, lifecycle instants, client credentials and display names. Every field except id,
 * application id, plan id and status may be null.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public record Subscription(
        String id,
        String applicationId,
        String planId,
        SubscriptionStatus status,
        @Nullable SubscriptionConsumerStatus consumerStatus,
        @Nullable String subscribedBy,
        @Nullable Instant createdAt,
        @Nullable Instant updatedAt,
        @Nullable Instant processedAt,
        @Nullable Instant startingAt,
        @Nullable Instant endingAt,
        @Nullable String clientId,
        @Nullable String clientCertificate,
        @Nullable String applicationName,
        @Nullable String applicationOwnerName,
        @Nullable String subscribedByName
) {}
