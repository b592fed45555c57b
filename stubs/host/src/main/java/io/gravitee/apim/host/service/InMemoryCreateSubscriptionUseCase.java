// Stand-in for the host's subscription creation: subscribes through the in-memory subscription service.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.subscription.model.SubscriptionEntity;
import io.gravitee.apim.core.subscription.use_case.CreateSubscriptionUseCase;
import io.gravitee.rest.api.model.NewSubscriptionEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import org.springframework.stereotype.Component;

@Component
public class InMemoryCreateSubscriptionUseCase implements CreateSubscriptionUseCase {

    private final InMemorySubscriptionService subscriptions;

    public InMemoryCreateSubscriptionUseCase(InMemorySubscriptionService subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public Output execute(Input input) {
        var request = new NewSubscriptionEntity();
        request.setPlan(input.planId());
        request.setApplication(input.applicationId());
        var ctx = new ExecutionContext(input.auditInfo().organizationId(), input.auditInfo().environmentId());
        var created = subscriptions.create(ctx, request, input.auditInfo().actor().userId());
        return new Output(
            SubscriptionEntity.builder()
                .id(created.getId())
                .apiId(created.getApi())
                .applicationId(created.getApplication())
                .planId(created.getPlan())
                .environmentId(created.getEnvironmentId())
                .status(SubscriptionEntity.Status.valueOf(created.getStatus().name()))
                .build()
        );
    }
}
