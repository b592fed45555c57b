// Stand-in for the host's type: subscribes an application to a plan of an API or API product.
package io.gravitee.apim.core.subscription.use_case;

import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.subscription.model.SubscriptionEntity;
import io.gravitee.apim.core.subscription.model.SubscriptionReferenceType;
import lombok.Builder;

public interface CreateSubscriptionUseCase {
    @Builder
    record Input(String referenceId, SubscriptionReferenceType referenceType, String planId, String applicationId, AuditInfo auditInfo) {}

    record Output(SubscriptionEntity subscription) {}

    Output execute(Input input);
}
