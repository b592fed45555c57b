/*
 * Renews an API key of a subscription on a proxy and returns the key the port produces. The same
 * two guards run first and in order: proxy visibility, then that the subscription exists on that
 * proxy. Either failure throws, and renewApiKey is never reached.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.ApiKey;
import com.mineza.gamma.module.aim.core.subscription.model.RenewApiKeyCommand;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class RenewApiKeyUseCase {

	private final ProxyLookupPort lookup;
	private final SubscriptionApimPort subscriptions;

	public Output execute(Input input) {
		SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
		SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(subscriptions, input.executionContext(), input.proxyId(),
																 				 				 input.subscriptionId());

		// The RenewApiKeyCommand is forwarded unchanged; this class does not inspect it.
		var apiKey = subscriptions.renewApiKey(
                        input.executionContext(),
                        input.proxyId(),
                        input.subscriptionId(), 
                        input.command(),
                        input.userId()
                      );
		return new Output(apiKey);
	}

	public record Input(
			ExecutionContext executionContext,
			String userId,
			boolean isAdmin,
			String proxyId,
			String subscriptionId,
			RenewApiKeyCommand command) {
	}

	/**
	 * Holds only the key, unlike rejection, which returns full subscription detail.
	 */
	public record Output(ApiKey apiKey) {
	}
}
