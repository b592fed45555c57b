/*
 * Transfers a subscription on a proxy according to a TransferSubscriptionCommand and returns the
 * updated subscription. Both guards run first in fixed order, proxy visibility then the
 * subscription-on-proxy lookup, so an inaccessible proxy or an unknown subscription throws before
 * any change.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.TransferSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class TransferSubscriptionUseCase {

	private final ProxyLookupPort lookup;
	private final SubscriptionApimPort subscriptions;

	public Output execute(Input input) {
		SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
		SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(subscriptions, input.executionContext(), input.proxyId(),
																 				 				 input.subscriptionId());

		// The command and acting user id go to the port unchanged; the result comes back as a
		// plain Subscription, without the API keys that rejection adds.
		var subscription = subscriptions.transfer(
							       input.executionContext(),
							       input.proxyId(),
							       input.subscriptionId(), 
							       input.command(),
							       input.userId()
							     );
		return new Output(subscription);
	}

	public record Input(
			ExecutionContext executionContext,
			String userId,
			boolean isAdmin,
			String proxyId,
			String subscriptionId,
			TransferSubscriptionCommand command) {
	}

	public record Output(Subscription subscription) {
	}
}
