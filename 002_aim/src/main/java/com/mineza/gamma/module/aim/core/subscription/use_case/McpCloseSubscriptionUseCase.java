/*
 * Closes one subscription on an MCP proxy in three ordered steps. The proxy lookup, scoped by the
 * caller's admin flag and user id, must succeed. SubscriptionAccessGuards must then pass before
 * the port's close runs. The closed subscription is returned with the API keys found for its id.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Checks the parent MCP proxy through the lookup and that the subscription is on it, then closes the
 * subscription and returns it with its API keys.
 */
@UseCase
@AllArgsConstructor
public class McpCloseSubscriptionUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final SubscriptionApimPort subscriptions;
    private final ApiKeyQueryPort apiKeys;

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        String subscriptionId
    ) {}

    public record Output(SubscriptionDetail detail) {}

    public Output execute(Input input) {
        // Only used as a gate; an empty result throws McpProxyNotFoundException before anything
        // else is checked.
        lookupService.findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        // If this check throws, close is never called, so ordering matters.
        SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(subscriptions, input.executionContext(), input.mcpProxyId(), input.subscriptionId());

        Subscription sub = subscriptions.close(
            input.executionContext(), input.mcpProxyId(),
            input.subscriptionId(), input.userId()
        );
        // Key lookup uses the id carried by the closed subscription.
        return new Output(new SubscriptionDetail(sub, apiKeys.findBySubscription(sub.id())));
    }
}
