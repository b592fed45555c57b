/*
 * Rejects one subscription on an MCP proxy in a fixed order. The proxy lookup, scoped by the
 * caller's admin flag and user id, must succeed. The subscription guard must then pass. Only then
 * is the port's reject called with the command and user id. The rejected subscription comes back
 * with the API keys stored for it.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.model.RejectSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Checks the parent MCP proxy and that the subscription is on it, then rejects the subscription and
 * returns it with its API keys.
 */
@UseCase
@AllArgsConstructor
public class McpRejectSubscriptionUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final SubscriptionApimPort subscriptions;
    private final ApiKeyQueryPort apiKeys;

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        String subscriptionId,
        RejectSubscriptionCommand command
    ) {}

    public record Output(SubscriptionDetail detail) {}

    public Output execute(Input input) {
        // The lookup value is ignored; it only gates the call and raises McpProxyNotFoundException
        // when empty.
        lookupService.findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        // Kept before reject so that a failing guard stops the call before the port changes
        // anything.
        SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(subscriptions, input.executionContext(), input.mcpProxyId(), input.subscriptionId());

        Subscription sub = subscriptions.reject(
            input.executionContext(), input.mcpProxyId(),
            input.subscriptionId(), input.command(), input.userId()
        );
        // Uses the returned subscription's id for the key lookup.
        return new Output(new SubscriptionDetail(sub, apiKeys.findBySubscription(sub.id())));
    }
}
