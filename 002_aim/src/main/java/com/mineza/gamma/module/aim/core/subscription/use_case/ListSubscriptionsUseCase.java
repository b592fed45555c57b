/*
 * Lists one page of subscriptions on a proxy, narrowed by filters. ensureAccessible runs first,
 * and if it fails the port is never queried. There is no subscription-on-proxy check, because no
 * single subscription id is given.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionFilters;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class ListSubscriptionsUseCase {

    private final ProxyLookupPort lookup;
    private final SubscriptionApimPort subscriptions;

    public Output execute(Input input) {
        SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
        // page and perPage go straight through as the port's page and pageSize; this use case does
        // no bounds check on them.
        var page = subscriptions.list(input.executionContext(), input.proxyId(), input.page(), input.perPage(), input.filters());
        return new Output(page);
    }

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String proxyId,
        int page,
        int perPage,
        SubscriptionFilters filters
    ) {}

    /**
     * The Page is returned exactly as the port built it, with no API keys attached.
     */
    public record Output(Page<Subscription> subscriptions) {}
}
