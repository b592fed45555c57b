/*
 * Changes the end date of one subscription on a proxy. execute runs ensureAccessible and then
 * ensureSubscriptionIsOnThisProxy. It then hands the command and the caller's user id to
 * SubscriptionApimPort.changeEndDate and wraps the result.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.ChangeSubscriptionEndDateCommand;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class ChangeSubscriptionEndDateUseCase {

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

        // This line is reached only when both guards return normally, so a failed check leaves the
        // end date untouched.
        var subscription = subscriptions.changeEndDate(
            input.executionContext(),
            input.proxyId(),
            input.subscriptionId(),
            input.command(),
            input.userId()
        );
        // Unlike accept and close, this returns the bare subscription with no API keys, so no
        // ApiKeyQueryPort is injected.
        return new Output(subscription);
    }

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String proxyId,
        String subscriptionId,
        ChangeSubscriptionEndDateCommand command
    ) {}

    public record Output(Subscription subscription) {}
}
