// Stand-in for the host's type: reads subscriptions.
package io.gravitee.apim.core.subscription.crud_service;

import io.gravitee.apim.core.subscription.model.SubscriptionEntity;

public interface SubscriptionCrudService {
    /** Throws a not-found exception when absent. */
    SubscriptionEntity get(String subscriptionId);
}
