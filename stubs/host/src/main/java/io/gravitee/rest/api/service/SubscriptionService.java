// Stand-in for the host's type: the management service of subscriptions.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.NewSubscriptionEntity;
import io.gravitee.rest.api.model.ProcessSubscriptionEntity;
import io.gravitee.rest.api.model.SubscriptionEntity;
import io.gravitee.rest.api.model.TransferSubscriptionEntity;
import io.gravitee.rest.api.model.UpdateSubscriptionEntity;
import io.gravitee.rest.api.model.subscription.SubscriptionQuery;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Collection;

public interface SubscriptionService {
    /** @throws io.gravitee.rest.api.service.exceptions.SubscriptionNotFoundException when absent */
    SubscriptionEntity findById(String subscriptionId);

    Collection<SubscriptionEntity> search(ExecutionContext executionContext, SubscriptionQuery query);

    SubscriptionEntity create(ExecutionContext executionContext, NewSubscriptionEntity newSubscription, String userId);

    SubscriptionEntity process(ExecutionContext executionContext, ProcessSubscriptionEntity process, String userId);

    SubscriptionEntity close(ExecutionContext executionContext, String subscriptionId);

    SubscriptionEntity pause(ExecutionContext executionContext, String subscriptionId);

    SubscriptionEntity resume(ExecutionContext executionContext, String subscriptionId);

    SubscriptionEntity transfer(ExecutionContext executionContext, TransferSubscriptionEntity transfer, String userId);

    SubscriptionEntity update(ExecutionContext executionContext, UpdateSubscriptionEntity update);
}
