/*
 * Pauses one subscription on a proxy. execute runs ensureAccessible and
 * ensureSubscriptionIsOnThisProxy, then calls SubscriptionApimPort.pause with the caller as actor.
 * It returns the subscription the port gives back.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class PauseSubscriptionUseCase {

    private final ProxyLookupPort lookup;
    private final SubscriptionApimPort subscriptions;

    public Output execute(Input input) {
        SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
        SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(
            subscriptions,
            input.executionContext(),
            input.proxyId(),
            input.subscriptionId()
        );
        // This line is reached only when both guards return normally; an exception from either
        // leaves the subscription unpaused.
        var subscription = subscriptions.pause(input.executionContext(), input.proxyId(), input.subscriptionId(), input.userId());
        // Like ChangeSubscriptionEndDateUseCase, this returns the subscription without API keys,
        // so no ApiKeyQueryPort is needed.
        return new Output(subscription);
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String proxyId, String subscriptionId) {}

    public record Output(Subscription subscription) {}
}
