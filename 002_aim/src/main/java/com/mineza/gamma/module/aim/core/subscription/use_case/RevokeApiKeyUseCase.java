/*
 * Revokes one API key of a subscription on a proxy after the visibility guard and then the
 * subscription guard pass; nothing is returned beyond an empty Output.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class RevokeApiKeyUseCase {

	private final ProxyLookupPort lookup;
	private final SubscriptionApimPort subscriptions;

	public Output execute(Input input) {
		SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
		SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(subscriptions, input.executionContext(), input.proxyId(),
																 				 				 input.subscriptionId());

		// Only the subscription is checked against the proxy here; nothing in this use case checks
		// that apiKeyId belongs to that subscription before the port is called.
		subscriptions.revokeApiKey(
               			input.executionContext(), 
               			input.proxyId(), 
               			input.subscriptionId(), 
               			input.apiKeyId(), 
               			input.userId()
          		      );
		return new Output();
	}

	public record Input(
			ExecutionContext executionContext,
			String userId,
			boolean isAdmin,
			String proxyId,
			String subscriptionId,
			String apiKeyId) {
	}

	/**
	 * Keeps the execute(Input) returning Output form shared by the other use cases even though
	 * revocation yields no data.
	 */
	public record Output() {
	}
}
