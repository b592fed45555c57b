// Stand-in for the host's type: creates a plan of an API.
package io.gravitee.apim.core.plan.use_case;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.definition.model.v4.flow.Flow;
import java.util.List;
import java.util.function.Function;

public interface CreatePlanUseCase {
    record Input(String apiId, Function<Api, Plan> planFactory, Function<Api, List<Flow>> flowsFactory, AuditInfo auditInfo) {}

    record Output(String id, Plan plan) {}

    Output execute(Input input);
}
