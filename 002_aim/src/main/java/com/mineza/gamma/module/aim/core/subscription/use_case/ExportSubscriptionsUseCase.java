/*
 * Exports the subscriptions of a proxy as CSV text. Only ensureAccessible runs, because no single
 * subscription is named that could be checked against the proxy. The port builds the text from the
 * filtered page.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionFilters;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class ExportSubscriptionsUseCase {

    private final ProxyLookupPort lookup;
    private final SubscriptionApimPort subscriptions;

    public Output execute(Input input) {
        SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
        // page and perPage map to the port's page and pageSize, so one call yields one page of
        // rows, not the whole set. For example, page 2 with perPage 50 exports only that page.
        var csv = subscriptions.exportAsCsv(input.executionContext(), input.proxyId(), input.page(), input.perPage(), input.filters());
        return new Output(csv);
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

    public record Output(String csv) {}
}
