/*
 * Reads one subscription of a proxy together with its API keys. After ensureAccessible, it asks
 * SubscriptionApimPort.get with the proxy id and subscription id, and an empty result becomes
 * SubscriptionNotFoundException. Unlike the mutating use cases, it does not call
 * ensureSubscriptionIsOnThisProxy.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.exception.SubscriptionNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class GetSubscriptionUseCase {

    private final ProxyLookupPort lookup;
    private final SubscriptionApimPort subscriptions;
    private final ApiKeyQueryPort apiKeys;

    public Output execute(Input input) {
        SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());

        var subscription = subscriptions
            .get(input.executionContext(), input.proxyId(), input.subscriptionId())
            .orElseThrow(() -> new SubscriptionNotFoundException(input.subscriptionId()));

        // Keys are looked up with the id from the input. This point is reached only once the port
        // has found a subscription for that id.
        return new Output(new SubscriptionDetail(subscription, apiKeys.findBySubscription(input.subscriptionId())));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String proxyId, String subscriptionId) {}

    public record Output(SubscriptionDetail detail) {}
}
