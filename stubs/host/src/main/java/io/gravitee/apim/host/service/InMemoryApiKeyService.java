// Stand-in for the host's API key service: issues, revokes and dates the keys kept by the in-memory API key store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api_key.model.ApiKeyEntity;
import io.gravitee.rest.api.service.ApiKeyService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Stream;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiKeyService implements ApiKeyService {

    private final InMemoryApiKeyQueryService store;

    public InMemoryApiKeyService(InMemoryApiKeyQueryService store) {
        this.store = store;
    }

    Stream<ApiKeyEntity> findBySubscription(String subscriptionId) {
        return store.findBySubscription(subscriptionId);
    }

    ApiKeyEntity issue(String subscriptionId, String customApiKey, Date expireAt) {
        String key = customApiKey != null && !customApiKey.isBlank() ? customApiKey : UUID.randomUUID().toString();
        if (customApiKey != null && customApiKey.length() < 8) {
            throw new InvalidDataException("A custom API key must have at least 8 characters");
        }
        return store.create(
            ApiKeyEntity.builder()
                .id(UUID.randomUUID().toString())
                .key(key)
                .subscriptionId(subscriptionId)
                .createdAt(ZonedDateTime.now(ZoneOffset.UTC))
                .expireAt(expireAt == null ? null : expireAt.toInstant().atZone(ZoneOffset.UTC))
                .build()
        );
    }

    @Override
    public ApiKeyEntity renew(ExecutionContext executionContext, String subscriptionId, String customApiKey) {
        ApiKeyEntity renewed = issue(subscriptionId, customApiKey, null);
        findBySubscription(subscriptionId).filter(k -> k != renewed && !k.isRevoked()).forEach(k -> k.setRevoked(true));
        return renewed;
    }

    @Override
    public void revoke(ExecutionContext executionContext, String subscriptionId, String apiKeyId) {
        ApiKeyEntity key = find(subscriptionId, apiKeyId);
        if (key.isRevoked()) {
            throw new InvalidDataException("API key [" + apiKeyId + "] is already revoked");
        }
        key.setRevoked(true);
    }

    @Override
    public ApiKeyEntity updateExpireAt(ExecutionContext executionContext, String subscriptionId, String apiKeyId, Date expireAt) {
        ApiKeyEntity key = find(subscriptionId, apiKeyId);
        if (key.isRevoked()) {
            throw new InvalidDataException("API key [" + apiKeyId + "] is revoked");
        }
        key.setExpireAt(expireAt == null ? null : expireAt.toInstant().atZone(ZoneOffset.UTC));
        return key;
    }

    private ApiKeyEntity find(String subscriptionId, String apiKeyId) {
        return findBySubscription(subscriptionId)
            .filter(k -> k.getId().equals(apiKeyId))
            .findFirst()
            .orElseThrow(() -> new InvalidDataException("API key [" + apiKeyId + "] is not a key of subscription [" + subscriptionId + "]"));
    }
}
