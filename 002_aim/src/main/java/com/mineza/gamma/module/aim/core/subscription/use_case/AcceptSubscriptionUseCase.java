/*
 * Accepts one subscription on a proxy and returns it together with its API keys. execute first
 * runs ensureAccessible, then ensureSubscriptionIsOnThisProxy. It then passes the caller's command
 * and user id to SubscriptionApimPort.accept, and finally reads the keys through ApiKeyQueryPort.
 * The A2A, LLM and MCP use-case records each hold this type.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.AcceptSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class AcceptSubscriptionUseCase {

    private final ProxyLookupPort lookup;
    private final SubscriptionApimPort subscriptions;
    private final ApiKeyQueryPort apiKeys;

    public Output execute(Input input) {
        // Both guards run before the port mutation, so if either throws, accept is never called
        // and nothing changes.
        SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
        SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(
            subscriptions,
            input.executionContext(),
            input.proxyId(),
            input.subscriptionId()
        );

        var subscription = subscriptions.accept(input.executionContext(), input.proxyId(), input.subscriptionId(), input.command(), input.userId());
        // Keys are fetched only after accept returns, using the id carried by the returned
        // subscription rather than the input id.
        return new Output(new SubscriptionDetail(subscription, apiKeys.findBySubscription(subscription.id())));
    }

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String proxyId,
        String subscriptionId,
        AcceptSubscriptionCommand command
    ) {}

    public record Output(SubscriptionDetail detail) {}
}
