// Stand-in for the host's API key store: keeps the API keys in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api_key.model.ApiKeyEntity;
import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiKeyQueryService implements ApiKeyQueryService {

    private final Map<String, ApiKeyEntity> keys = new ConcurrentHashMap<>();

    public ApiKeyEntity create(ApiKeyEntity apiKey) {
        keys.put(apiKey.getId(), apiKey);
        return apiKey;
    }

    @Override
    public Stream<ApiKeyEntity> findBySubscription(String subscriptionId) {
        return keys.values().stream().filter(key -> subscriptionId.equals(key.getSubscriptionId()));
    }
}
