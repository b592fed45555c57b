// Stand-in for the host's type: stores the flows of plans.
package io.gravitee.apim.core.flow.crud_service;

import io.gravitee.definition.model.v4.flow.Flow;
import java.util.List;

public interface FlowCrudService {
    List<Flow> getPlanV4Flows(String planId);

    /** The flows of each plan that has some, by plan id. */
    java.util.Map<String, List<Flow>> getPlanV4Flows(java.util.Collection<String> planIds);

    List<Flow> savePlanFlows(String planId, List<Flow> flows);
}
