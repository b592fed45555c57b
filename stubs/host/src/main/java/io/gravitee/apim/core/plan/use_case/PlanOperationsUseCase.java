// Stand-in for the host's type: publishes, closes or deletes a plan.
package io.gravitee.apim.core.plan.use_case;

import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;

public interface PlanOperationsUseCase {
    enum Operation {
        PUBLISH,
        CLOSE,
        DELETE,
    }

    record Input(String planId, String referenceId, GenericPlanEntity.ReferenceType referenceType, Operation operation, AuditInfo auditInfo) {}

    /** The plan after the operation; null after a delete. */
    record Output(GenericPlanEntity plan) {}

    Output execute(Input input);
}
