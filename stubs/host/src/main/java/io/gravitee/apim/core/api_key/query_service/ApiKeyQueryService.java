// Stand-in for the host's type: looks up API keys.
package io.gravitee.apim.core.api_key.query_service;

import io.gravitee.apim.core.api_key.model.ApiKeyEntity;
import java.util.stream.Stream;

public interface ApiKeyQueryService {
    Stream<ApiKeyEntity> findBySubscription(String subscriptionId);
}
