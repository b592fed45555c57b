/*
 * Closes one subscription on a proxy and returns it together with its API keys. The two access
 * guards run first, then SubscriptionApimPort.close, then ApiKeyQueryPort for the keys of the
 * returned subscription. Input carries no command, because closing needs only the ids and the
 * acting user.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class CloseSubscriptionUseCase {

    private final ProxyLookupPort lookup;
    private final SubscriptionApimPort subscriptions;
    private final ApiKeyQueryPort apiKeys;

    public Output execute(Input input) {
        SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
        SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(
            subscriptions,
            input.executionContext(),
            input.proxyId(),
            input.subscriptionId()
        );

        // An exception from either guard above stops execution before this line, so close is never
        // called when a guard fails.
        var subscription = subscriptions.close(input.executionContext(), input.proxyId(), input.subscriptionId(), input.userId());
        // Keys are read after the close, so the detail shows whatever the key query returns at
        // that point.
        return new Output(new SubscriptionDetail(subscription, apiKeys.findBySubscription(subscription.id())));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String proxyId, String subscriptionId) {}

    public record Output(SubscriptionDetail detail) {}
}
