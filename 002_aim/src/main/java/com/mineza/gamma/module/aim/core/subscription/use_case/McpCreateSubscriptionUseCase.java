/*
 * Creates a subscription on an MCP proxy after the proxy lookup, scoped by the caller's admin flag
 * and user id, finds it. Unlike accept and close, no subscription guard runs and no API keys are
 * fetched.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.model.CreateSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class McpCreateSubscriptionUseCase {

    private final McpProxyLookupDomainService lookupService;
    private final SubscriptionApimPort subscriptions;

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String mcpProxyId,
        CreateSubscriptionCommand command
    ) {}

    public record Output(Subscription subscription) {}

    public Output execute(Input input) {
        // An empty lookup throws McpProxyNotFoundException, so the port's create is never reached
        // for an unseen proxy.
        lookupService.findById(input.executionContext(), input.isAdmin(), input.userId(), input.mcpProxyId())
            .orElseThrow(() -> new McpProxyNotFoundException(input.mcpProxyId()));

        Subscription created = subscriptions.create(
            input.executionContext(), input.mcpProxyId(), input.command(), input.userId()
        );
        // Returns the port's subscription as is, with no key details attached.
        return new Output(created);
    }
}
