/*
 * Answers MCP proxy queries about plans, plan flows, API flows and resources by reading them from
 * the API, plan and flow services. Every query first resolves the proxy through definition, which
 * requires that the API exists, belongs to the given environment and holds a v4 definition. When
 * any of these fails, the query returns an empty list or map, or empty flows, instead of throwing.
 * The definition is not cached, so each query looks the API up again.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.infra.adapter.McpOAuthResourceAdapter;
import com.mineza.gamma.module.aim.infra.adapter.McpProxyPlanAdapter;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.resource.Resource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the four final fields in declaration order.
 */
@RequiredArgsConstructor
public class PlanQueryServiceMcpPlanQuery implements McpProxyPlanQueryPort {

    private final PlanQueryService planQueryService;
    private final FlowCrudService flowCrudService;
    private final ApiCrudService apiCrudService;
    private final ObjectMapper objectMapper;

    /**
     * Fetches every plan of the API, then does one flow lookup per plan. Results keep the order of
     * planQueryService. A proxy of another environment has no plans.
     */
    @Override
    public List<McpProxyPlan> findAllByMcpProxyId(String mcpProxyId, String environmentId) {
        // This check only gates the lookup, and resources repeats it, so each call loads the API
        // twice before fetching plans.
        if (definition(mcpProxyId, environmentId).isEmpty()) {
            return List.of();
        }
        List<Resource> resources = resources(mcpProxyId, environmentId);
        List<Plan> plans = planQueryService.findAllByApiId(mcpProxyId);
        return plans.stream()
                .map(plan -> McpProxyPlanAdapter.toCoreModel(
                        plan, flowCrudService.getPlanV4Flows(plan.getId()), resources, objectMapper))
                .toList();
    }

    @Override
    public List<McpIdentityProvider> findIdentityProvidersByMcpProxyId(String mcpProxyId, String environmentId) {
        return resources(mcpProxyId, environmentId).stream()
                .map(resource -> McpOAuthResourceAdapter.toIdentityProvider(resource, objectMapper))
                .flatMap(Optional::stream)
                .toList();
    }

    @Override
    public Map<String, String> findClientSecretsByMcpProxyId(String mcpProxyId, String environmentId) {
        Map<String, String> secrets = new LinkedHashMap<>();
        // Resources for which the adapter finds no client secret are left out. When two resources
        // share a name, the first one's secret is kept.
        resources(mcpProxyId, environmentId).forEach(resource ->
                McpOAuthResourceAdapter.clientSecretOf(resource, objectMapper).ifPresent(secret -> secrets.putIfAbsent(resource.getName(), secret)));
        return secrets;
    }

    @Override
    public Map<String, String> findResourceTypesByMcpProxyId(String mcpProxyId, String environmentId) {
        Map<String, String> types = new LinkedHashMap<>();
        // For a repeated resource name, the first resource's type is kept. Entries keep the order
        // of the definition's resources.
        resources(mcpProxyId, environmentId).forEach(resource -> types.putIfAbsent(resource.getName(), resource.getType()));
        return types;
    }

    @Override
    public McpProxyFlows findFlowsByMcpProxyId(String mcpProxyId, String environmentId) {
        return definition(mcpProxyId, environmentId)
                .map(api -> new McpProxyFlows(api.getFlowExecution(), api.getFlows()))
                .orElseGet(() -> new McpProxyFlows(null, List.of()));
    }

    /** The flows of each plan, by plan id. */
    @Override
    public Map<String, List<Flow>> findPlanFlowsByMcpProxyId(String mcpProxyId, String environmentId) {
        Map<String, List<Flow>> flows = new LinkedHashMap<>();
        if (definition(mcpProxyId, environmentId).isPresent()) {
            // Plans are fetched only once the proxy has resolved. The map keeps plan order, and a
            // repeated plan id keeps the flows of its last plan.
            planQueryService.findAllByApiId(mcpProxyId).forEach(plan -> flows.put(plan.getId(), flowCrudService.getPlanV4Flows(plan.getId())));
        }
        return flows;
    }

    private List<Resource> resources(String mcpProxyId, String environmentId) {
        return definition(mcpProxyId, environmentId).map(Api::getResources).orElse(List.of());
    }

    private Optional<Api> definition(String mcpProxyId, String environmentId) {
        // Checking existence before calling get lets a missing id resolve to empty through this
        // method's own path.
        if (!apiCrudService.existsById(mcpProxyId)) {
            return Optional.empty();
        }
        var api = apiCrudService.get(mcpProxyId);
        // The API is returned only when it belongs to the environment and holds a v4 definition;
        // any other definition gives empty.
        return api.belongsToEnvironment(environmentId) && api.getApiDefinitionValue() instanceof Api v4 ? Optional.of(v4) : Optional.empty();
    }
}
