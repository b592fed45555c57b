/*
 * A not-found failure for a subscription, carrying the subscription id.
 */
package com.mineza.gamma.module.aim.core.subscription.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class SubscriptionNotFoundException extends NotFoundDomainException {

    public SubscriptionNotFoundException(String subscriptionId) {
        super("Subscription [" + subscriptionId + "] cannot be found.", subscriptionId);
    }
}
