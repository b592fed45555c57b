// Stand-in for the host's subscription store: keeps the subscriptions in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.subscription.crud_service.SubscriptionCrudService;
import io.gravitee.apim.core.subscription.model.SubscriptionEntity;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemorySubscriptionCrudService implements SubscriptionCrudService {

    private final Map<String, SubscriptionEntity> subscriptions = new ConcurrentHashMap<>();

    public SubscriptionEntity create(SubscriptionEntity subscription) {
        subscriptions.put(subscription.getId(), subscription);
        return subscription;
    }

    @Override
    public SubscriptionEntity get(String subscriptionId) {
        SubscriptionEntity subscription = subscriptions.get(subscriptionId);
        if (subscription == null) {
            throw new NotFoundDomainException("Subscription [" + subscriptionId + "] not found", subscriptionId);
        }
        return subscription;
    }
}
