// Stand-in for the host's subscription closing: closes through the in-memory subscription service, once the subscription is the reference's.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.subscription.use_case.CloseSubscriptionUseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.SubscriptionNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class InMemoryCloseSubscriptionUseCase implements CloseSubscriptionUseCase {

    private final InMemorySubscriptionService subscriptions;

    public InMemoryCloseSubscriptionUseCase(InMemorySubscriptionService subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public void execute(Input input) {
        var subscription = subscriptions.findById(input.subscriptionId());
        if (!input.referenceId().equals(subscription.getReferenceId()) || !input.referenceType().name().equals(subscription.getReferenceType())) {
            throw new SubscriptionNotFoundException("Subscription [" + input.subscriptionId() + "] cannot be found.");
        }
        subscriptions.close(new ExecutionContext(input.auditInfo().organizationId(), input.auditInfo().environmentId()), input.subscriptionId());
    }
}
