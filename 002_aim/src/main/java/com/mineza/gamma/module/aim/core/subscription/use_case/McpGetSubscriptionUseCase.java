/*
 * Reads one subscription of an MCP proxy with its API keys. The proxy lookup, scoped by the
 * caller's admin flag and user id, must succeed first. The port's get then receives the proxy id
 * with the subscription id, and an empty result becomes SubscriptionNotFoundException.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.exception.SubscriptionNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class McpGetSubscriptionUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final SubscriptionApimPort subscriptions;
    private final ApiKeyQueryPort apiKeys;

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId, String subscriptionId) {}

    public record Output(SubscriptionDetail detail) {}

    public Output execute(Input input) {
        // Runs first, so a missing proxy is reported before any subscription lookup.
        lookupService.findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));

        // No separate guard call here; the proxy id goes to get, and an empty answer becomes not
        // found.
        Subscription sub = subscriptions
            .get(input.executionContext(), input.mcpProxyId(), input.subscriptionId())
            .orElseThrow(() -> new SubscriptionNotFoundException(input.subscriptionId()));

        // Keys are fetched by the input subscription id, which matches the id passed to get.
        return new Output(new SubscriptionDetail(sub, apiKeys.findBySubscription(input.subscriptionId())));
    }
}
