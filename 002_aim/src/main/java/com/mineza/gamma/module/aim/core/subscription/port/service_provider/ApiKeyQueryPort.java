package com.mineza.gamma.module.aim.core.subscription.port.service_provider;

import com.mineza.gamma.module.aim.core.subscription.model.ApiKey;

import java.util.List;

/** Out-port for reading the API keys of a subscription. */
public interface ApiKeyQueryPort {

    /**
     * Use cases pair this list with a subscription to build a SubscriptionDetail.
     */
    List<ApiKey> findBySubscription(String subscriptionId);
}
