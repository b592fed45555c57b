// Stand-in for the host's subscription search: pages the in-memory subscription service's matches, newest first.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.subscription.use_case.SearchSubscriptionsUseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.SubscriptionEntity;
import io.gravitee.rest.api.model.subscription.SubscriptionQuery;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemorySearchSubscriptionsUseCase implements SearchSubscriptionsUseCase {

    private final InMemorySubscriptionService subscriptions;

    public InMemorySearchSubscriptionsUseCase(InMemorySubscriptionService subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public Output execute(Input input) {
        var query = new SubscriptionQuery();
        query.setApplications(input.applicationIds());
        query.setPlans(input.planIds());
        query.setStatuses(input.statuses());
        query.setApiKey(input.apiKey());
        query.setReferenceType(input.referenceType() == null ? null : GenericPlanEntity.ReferenceType.valueOf(input.referenceType().name()));
        List<SubscriptionEntity> all = subscriptions
            .search(input.executionContext(), query)
            .stream()
            .filter(s -> input.referenceId() == null || input.referenceId().equals(s.getReferenceId()))
            .toList();
        int size = input.pageable().getPageSize();
        int from = Math.min(Math.max(0, input.pageable().getPageNumber() - 1) * size, all.size());
        var content = all.subList(from, Math.min(from + size, all.size()));
        return new Output(new Page<>(List.copyOf(content), input.pageable().getPageNumber(), content.size(), all.size()));
    }
}
