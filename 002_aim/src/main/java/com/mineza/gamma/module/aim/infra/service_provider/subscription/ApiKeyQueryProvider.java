/*
 * Reads a subscription's API keys from the platform's API key query service, orders them by
 * creation time, and converts each one into the module's ApiKey model.
 */
package com.mineza.gamma.module.aim.infra.service_provider.subscription;

import com.mineza.gamma.module.aim.core.subscription.model.ApiKey;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import io.gravitee.apim.core.api_key.model.ApiKeyEntity;
import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import java.util.Comparator;
import java.util.List;
import lombok.RequiredArgsConstructor;

/** The API keys of a subscription, newest first. */
@RequiredArgsConstructor
public class ApiKeyQueryProvider implements ApiKeyQueryPort {

    private final ApiKeyQueryService apiKeyQueryService;

    @Override
    public List<ApiKey> findBySubscription(String subscriptionId) {
        // Newest creation date comes first, and keys with no creation date go last.
        return apiKeyQueryService.findBySubscription(subscriptionId)
            .sorted(Comparator.comparing(ApiKeyEntity::getCreatedAt, Comparator.nullsLast(Comparator.reverseOrder())))
            .map(ApiKeyQueryProvider::toDomain)
            .toList();
    }

    /**
     * Also used by the subscription provider for renewed keys; a null expiry or creation date
     * stays null instead of failing on toInstant.
     */
    static ApiKey toDomain(ApiKeyEntity key) {
        return new ApiKey(
            key.getId(),
            key.getKey(),
            key.getExpireAt() == null ? null : key.getExpireAt().toInstant(),
            key.isRevoked(),
            key.isPaused(),
            key.getCreatedAt() == null ? null : key.getCreatedAt().toInstant()
        );
    }
}
