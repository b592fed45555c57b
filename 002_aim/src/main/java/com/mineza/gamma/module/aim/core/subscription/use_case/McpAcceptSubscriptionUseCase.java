/*
 * Runs the accept path for one subscription in three ordered steps. The MCP proxy lookup, done
 * with the caller's admin flag and user id, must return a proxy or McpProxyNotFoundException is
 * thrown. The guard then checks that the subscription is on that proxy. Only after both checks
 * does the port's accept run, and its result is returned with the API keys stored for it.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.model.AcceptSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Resolves the parent {@code McpProxy} access and checks that the subscription is on it, then delegates to
 * {@link SubscriptionApimPort#accept}.
 */
@UseCase
@AllArgsConstructor
public class McpAcceptSubscriptionUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final SubscriptionApimPort subscriptions;
    private final ApiKeyQueryPort apiKeys;

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        String subscriptionId,
        AcceptSubscriptionCommand command
    ) {}

    public record Output(SubscriptionDetail detail) {}

    public Output execute(Input input) {
        // The found proxy is not used; an empty lookup result, whatever its cause, is reported
        // only as proxy not found.
        lookupService.findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));
        // Must stay before accept: if the guard throws, the port's accept is never reached.
        SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(subscriptions, input.executionContext(), input.mcpProxyId(), input.subscriptionId());

        Subscription sub = subscriptions.accept(
            input.executionContext(), input.mcpProxyId(), input.subscriptionId(),
            input.command(), input.userId()
        );
        // Keys are looked up by the id of the subscription returned from accept, not the input id.
        return new Output(new SubscriptionDetail(sub, apiKeys.findBySubscription(sub.id())));
    }
}
