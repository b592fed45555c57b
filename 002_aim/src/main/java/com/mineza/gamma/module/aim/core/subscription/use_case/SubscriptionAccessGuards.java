/*
 * Static helpers that turn a failed proxy-visibility check or a missing subscription into
 * not-found exceptions; each use case calls ensureAccessible before
 * ensureSubscriptionIsOnThisProxy.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.exception.ProxyNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.exception.SubscriptionNotFoundException;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.rest.api.service.common.ExecutionContext;

/**
 * Composes the two access checks (proxy in scope + subscription on that proxy) that the
 * subscription use cases run before acting.
 */
final class SubscriptionAccessGuards {

	/**
	 * Private constructor: the class holds only static methods and is never instantiated.
	 */
	private SubscriptionAccessGuards() {
	}

	static void ensureAccessible(
			ProxyLookupPort lookup,
			ExecutionContext executionContext,
			String userId,
			boolean isAdmin,
			String proxyId) {
		// A proxy the user cannot see is reported as not found, with the proxy id in the
		// exception.
		if (!lookup.isVisible(executionContext, userId, isAdmin, proxyId)) {
			throw new ProxyNotFoundException(proxyId);
		}
	}

	static void ensureSubscriptionIsOnThisProxy(
			SubscriptionApimPort subscriptions,
			ExecutionContext executionContext,
			String proxyId, 
			String subscriptionId) {
		// The lookup is scoped by proxyId, so the check passes only if the port finds the
		// subscription for this pair; otherwise SubscriptionNotFoundException carries the
		// subscription id.
		if (subscriptions.get(executionContext, proxyId, subscriptionId).isEmpty()) {
			throw new SubscriptionNotFoundException(subscriptionId);
		}
	}
}
