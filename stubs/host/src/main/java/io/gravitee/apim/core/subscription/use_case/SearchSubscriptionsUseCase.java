// Stand-in for the host's type: one page of the subscriptions of an API or API product.
package io.gravitee.apim.core.subscription.use_case;

import io.gravitee.apim.core.subscription.model.SubscriptionReferenceType;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.SubscriptionEntity;
import io.gravitee.rest.api.model.SubscriptionStatus;
import io.gravitee.rest.api.model.common.Pageable;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Set;

public interface SearchSubscriptionsUseCase {
    /** A null criterion matches all; pages count from 1. */
    record Input(
        ExecutionContext executionContext,
        String referenceId,
        SubscriptionReferenceType referenceType,
        Set<String> applicationIds,
        Set<String> planIds,
        Set<SubscriptionStatus> statuses,
        String apiKey,
        Pageable pageable
    ) {}

    record Output(Page<SubscriptionEntity> page) {}

    Output execute(Input input);
}
