/*
 * Rejects a subscription on a proxy and returns the rejected subscription together with its API
 * keys. Two guards run first, through ProxyLookupPort and then SubscriptionApimPort, and a failing
 * guard throws before the port's reject call, so no rejection happens.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.RejectSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionDetail;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class RejectSubscriptionUseCase {

	private final ProxyLookupPort lookup;
	private final SubscriptionApimPort subscriptions;
	private final ApiKeyQueryPort apiKeys;

	public Output execute(Input input) {
		// Runs first: a proxy this user cannot see raises ProxyNotFoundException before the
		// subscription is even looked up.
		SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
		SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(subscriptions, input.executionContext(), input.proxyId(),
																 				 				 input.subscriptionId());

		// The acting user id is passed on with the command; isAdmin is used only by the visibility
		// guard above.
		var subscription = subscriptions.reject(
											 		input.executionContext(),
											 		input.proxyId(),
											 		input.subscriptionId(), 
											 		input.command(),
											 		input.userId()
										 	);
		// API keys are fetched by the id of the returned subscription, not the input id, and
		// bundled with it into the detail.
		return new Output(new SubscriptionDetail(subscription, apiKeys.findBySubscription(subscription.id())));
	}

	public record Input(
			ExecutionContext executionContext,
			String userId,
			boolean isAdmin,
			String proxyId,
			String subscriptionId,
			RejectSubscriptionCommand command) {
	}

	public record Output(SubscriptionDetail detail) {
	}
}
