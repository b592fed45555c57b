/*
 * Detailed subscription view holding every field of SubscriptionResponse. It adds the application
 * owner name, the subscriber's name, the client id and certificate, and the API keys. All
 * timestamps are optional, preformatted strings.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionConsumerStatus;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Only id, applicationId, planId, status and apiKeys are required, and apiKeys is a list that is
 * not marked nullable.
 */
public record SubscriptionDetailResponse(
        String id,
        String applicationId,
        @Nullable String applicationName,
        @Nullable String applicationOwnerName,
        String planId,
        SubscriptionStatus status,
        @Nullable SubscriptionConsumerStatus consumerStatus,
        @Nullable String subscribedBy,
        @Nullable String subscribedByName,
        @Nullable String createdAt,
        @Nullable String updatedAt,
        @Nullable String processedAt,
        @Nullable String startingAt,
        @Nullable String endingAt,
        @Nullable String clientId,
        @Nullable String clientCertificate,
        List<ApiKeyResponse> apiKeys
) {}
