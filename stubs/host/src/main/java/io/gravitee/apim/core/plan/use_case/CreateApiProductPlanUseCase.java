// Stand-in for the host's type: creates a plan of an API product.
package io.gravitee.apim.core.plan.use_case;

import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.plan.model.Plan;
import java.util.function.Function;

public interface CreateApiProductPlanUseCase {
    record Input(String apiProductId, Function<ApiProduct, Plan> planFactory, AuditInfo auditInfo) {}

    record Output(String id, Plan plan) {}

    Output execute(Input input);
}
