// Stand-in for the host's flow store: the flows of each plan, in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.definition.model.v4.flow.Flow;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryFlowCrudService implements FlowCrudService {

    private final Map<String, List<Flow>> planFlows = new ConcurrentHashMap<>();

    @Override
    public List<Flow> getPlanV4Flows(String planId) {
        return planFlows.getOrDefault(planId, List.of());
    }

    @Override
    public Map<String, List<Flow>> getPlanV4Flows(java.util.Collection<String> planIds) {
        var found = new java.util.HashMap<String, List<Flow>>();
        planIds.stream().filter(planFlows::containsKey).forEach(id -> found.put(id, planFlows.get(id)));
        return found;
    }

    @Override
    public List<Flow> savePlanFlows(String planId, List<Flow> flows) {
        planFlows.put(planId, flows == null ? List.of() : List.copyOf(flows));
        return getPlanV4Flows(planId);
    }
}
