// Stand-in for the host's type: updates a plan of an API and its flows.
package io.gravitee.apim.core.plan.use_case;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.model.PlanUpdates;
import io.gravitee.definition.model.v4.flow.Flow;
import java.util.List;
import java.util.function.Function;
import lombok.Builder;

public interface UpdatePlanUseCase {
    @Builder
    record Input(PlanUpdates planToUpdate, Function<Api, List<Flow>> flowProvider, String apiId, AuditInfo auditInfo) {}

    record Output(Plan updated) {}

    Output execute(Input input);
}
