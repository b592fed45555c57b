// Stand-in for the host's type: the management service of API keys.
package io.gravitee.rest.api.service;

import io.gravitee.apim.core.api_key.model.ApiKeyEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Date;

public interface ApiKeyService {
    /** Revokes the subscription's live keys and issues a new one (the custom key when given). */
    ApiKeyEntity renew(ExecutionContext executionContext, String subscriptionId, String customApiKey);

    void revoke(ExecutionContext executionContext, String subscriptionId, String apiKeyId);

    ApiKeyEntity updateExpireAt(ExecutionContext executionContext, String subscriptionId, String apiKeyId, Date expireAt);
}
