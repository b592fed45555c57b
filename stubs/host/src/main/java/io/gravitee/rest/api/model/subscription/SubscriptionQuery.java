// Stand-in for the host's type: the criteria of a subscription search (a null criterion matches all).
package io.gravitee.rest.api.model.subscription;

import io.gravitee.rest.api.model.SubscriptionStatus;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import java.util.Collection;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubscriptionQuery {

    private Collection<String> apis;
    private Collection<String> plans;
    private Collection<String> applications;
    private Collection<SubscriptionStatus> statuses;
    private String apiKey;
    private GenericPlanEntity.ReferenceType referenceType;
}
