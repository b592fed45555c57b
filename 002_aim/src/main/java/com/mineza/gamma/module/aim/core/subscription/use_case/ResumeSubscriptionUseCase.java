/*
 * Resumes a subscription on a proxy once the caller has passed both access guards, and returns the
 * subscription the port gives back.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class ResumeSubscriptionUseCase {

	private final ProxyLookupPort lookup;
	private final SubscriptionApimPort subscriptions;

	public Output execute(Input input) {
		// Throws ProxyNotFoundException when the proxy is not visible to this user; isAdmin is
		// used here and nowhere else in this use case.
		SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());
		// Checked only after visibility passes, so for a hidden proxy the caller gets
		// ProxyNotFoundException whatever the subscription id.
		SubscriptionAccessGuards.ensureSubscriptionIsOnThisProxy(subscriptions, input.executionContext(), input.proxyId(),
																 				 				 input.subscriptionId());

		// Unlike reject and transfer, no command is sent: resuming takes only the ids and the
		// acting user.
		var subscription = subscriptions.resume(
                                            input.executionContext(), 
                                            input.proxyId(),
                                            input.subscriptionId(),
                                            input.userId()
                                          );
		return new Output(subscription);
	}

	public record Input(
			ExecutionContext executionContext,
			String userId,
			boolean isAdmin,
			String proxyId,
			String subscriptionId) {
	}

	public record Output(Subscription subscription) {
	}
}
