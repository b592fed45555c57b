// Stand-in for the host's type: deploys an API product with its plans.
package io.gravitee.apim.core.api_product.use_case;

import io.gravitee.apim.core.audit.model.AuditInfo;

public interface DeployApiProductUseCase {
    record Input(String apiProductId, AuditInfo auditInfo) {}

    void execute(Input input);
}
