/*
 * Converts core subscriptions and API keys into response DTOs, rendering each timestamp as
 * ISO-8601 text or null. toDto gives the summary shape. toDetailDto reads the wrapped subscription
 * and adds the owner and subscriber names, client id, client certificate and API keys, each key
 * mapped by toApiKeyDto.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper;

import com.mineza.gamma.module.aim.core.subscription.model.ApiKey;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.rest.resource.dto.ApiKeyResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.SubscriptionDetailResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.SubscriptionResponse;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Maps core subscription models to the outbound DTOs. Pure functions.
 */
public final class SubscriptionDtoMapper {

    private SubscriptionDtoMapper() {}

    public static SubscriptionResponse toDto(Subscription subscription) {
        // The five timestamps are converted independently, so any of them may be null in the
        // response while the others are set.
        return new SubscriptionResponse(
                subscription.id(),
                subscription.applicationId(),
                subscription.applicationName(),
                subscription.planId(),
                subscription.status(),
                subscription.consumerStatus(),
                subscription.subscribedBy(),
                toIso(subscription.createdAt()),
                toIso(subscription.updatedAt()),
                toIso(subscription.processedAt()),
                toIso(subscription.startingAt()),
                toIso(subscription.endingAt())
        );
    }

    public static SubscriptionDetailResponse toDetailDto(SubscriptionDetail detail) {
        // Every subscription field is read from this one instance; only the API keys come from the
        // detail wrapper itself.
        Subscription s = detail.subscription();
        return new SubscriptionDetailResponse(
                s.id(),
                s.applicationId(),
                s.applicationName(),
                s.applicationOwnerName(),
                s.planId(),
                s.status(),
                s.consumerStatus(),
                s.subscribedBy(),
                s.subscribedByName(),
                toIso(s.createdAt()),
                toIso(s.updatedAt()),
                toIso(s.processedAt()),
                toIso(s.startingAt()),
                toIso(s.endingAt()),
                s.clientId(),
                s.clientCertificate(),
                detail.apiKeys().stream().map(SubscriptionDtoMapper::toApiKeyDto).toList()
        );
    }

    public static ApiKeyResponse toApiKeyDto(ApiKey apiKey) {
        // The key value itself is copied into the response along with its revoked and paused
        // flags. Expiry and creation times become ISO-8601 text.
        return new ApiKeyResponse(
                apiKey.id(),
                apiKey.key(),
                toIso(apiKey.expireAt()),
                apiKey.revoked(),
                apiKey.paused(),
                toIso(apiKey.createdAt())
        );
    }

    private static @Nullable String toIso(@Nullable Instant instant) {
        // Null stays null; any other instant uses Instant.toString, which prints UTC with a
        // trailing Z.
        return instant == null ? null : instant.toString();
    }
}
