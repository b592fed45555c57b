// Stand-in for the host's type: reads one plan of a reference (an API).
package io.gravitee.apim.core.plan.use_case;

import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import java.util.Optional;

public interface GetPlansUseCase {
    record Input(String referenceId, String planId, GenericPlanEntity.ReferenceType referenceType) {
        public static Input of(String referenceId, String planId, GenericPlanEntity.ReferenceType referenceType) {
            return new Input(referenceId, planId, referenceType);
        }
    }

    /** {@code plan} is empty when the plan does not belong to the reference. */
    record Output(Optional<Plan> plan) {}

    Output execute(Input input);
}
