/*
 * Lists one page of an MCP proxy's subscriptions once the proxy lookup, scoped by the caller's
 * admin flag and user id, finds the proxy; an empty lookup throws McpProxyNotFoundException.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class McpListSubscriptionsUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final SubscriptionApimPort subscriptions;

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        int page,
        int perPage
    ) {}

    public record Output(Page<Subscription> subscriptions) {}

    public Output execute(Input input) {
        lookupService.findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));

        // page and perPage go to the port unchanged. The filter is fixed at three empty sets and a
        // null last field, so callers of this use case cannot narrow the list.
        return new Output(
            subscriptions.list(input.executionContext(), input.mcpProxyId(), input.page(), input.perPage(), new com.mineza.gamma.module.aim.core.subscription.model.SubscriptionFilters(java.util.Set.of(), java.util.Set.of(), java.util.Set.of(), null))
        );
    }
}
