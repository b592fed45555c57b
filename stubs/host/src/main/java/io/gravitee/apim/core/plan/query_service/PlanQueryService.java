// Stand-in for the host's type: finds plans.
package io.gravitee.apim.core.plan.query_service;

import io.gravitee.apim.core.plan.model.Plan;
import java.util.List;

public interface PlanQueryService {
    List<Plan> findAllByApiId(String apiId);

    List<Plan> findAllByApiIds(java.util.Set<String> apiIds, java.util.Set<String> environmentIds);
}
