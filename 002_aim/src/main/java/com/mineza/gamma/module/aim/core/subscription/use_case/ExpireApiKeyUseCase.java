/*
 * Expires one API key of a subscription on a proxy. Once ensureAccessible and
 * ensureSubscriptionIsOnThisProxy pass, it forwards the key id, the optional expiry instant and
 * the acting user to SubscriptionApimPort.expireApiKey. It then returns an empty Output.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class ExpireApiKeyUseCase {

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

        // expireAt is passed through unchanged, null included; this use case applies no default or
        // check to it.
        subscriptions.expireApiKey(
            input.executionContext(),
            input.proxyId(),
            input.subscriptionId(),
            input.apiKeyId(),
            input.expireAt(),
            input.userId()
        );
        // The port returns nothing, so success is signalled only by returning without an
        // exception.
        return new Output();
    }

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String proxyId,
        String subscriptionId,
        String apiKeyId,
        @Nullable Instant expireAt
    ) {}

    public record Output() {}
}
