// Stand-in for the host's type: reads and writes plans.
package io.gravitee.apim.core.plan.crud_service;

import io.gravitee.apim.core.plan.model.Plan;

public interface PlanCrudService {
    /** Throws {@code PlanNotFoundException} when absent. */
    Plan getById(String planId);

    java.util.List<Plan> findByApiId(String apiId);

    Plan create(Plan plan);

    /** Throws {@code PlanNotFoundException} when absent. */
    Plan update(Plan plan);

    void delete(String planId);

    java.util.Optional<Plan> findByPlanIdAndReferenceIdAndReferenceType(String planId, String referenceId, String referenceType);
}
