// Stand-in for the host's type: closes a subscription of an API or API product.
package io.gravitee.apim.core.subscription.use_case;

import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.subscription.model.SubscriptionReferenceType;
import lombok.Builder;

public interface CloseSubscriptionUseCase {
    @Builder
    record Input(String subscriptionId, String referenceId, SubscriptionReferenceType referenceType, AuditInfo auditInfo) {}

    void execute(Input input);
}
