package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;

import io.gravitee.definition.model.v4.flow.Flow;

import java.util.List;
import java.util.Map;

/** Read-port for the plan-sourced values of an MCP proxy: plans, identity providers, client secrets,
 * resource types, flows and per-plan flows. */
public interface McpProxyPlanQueryPort {

    /**
     * Plans of the proxy. Like every lookup in this port, it is scoped by both proxy id and
     * environment id, so a proxy id is only resolved within the given environment.
     */
    List<McpProxyPlan> findAllByMcpProxyId(String mcpProxyId, String environmentId);

    /** Identity providers declared by the proxy's plans. */
    List<McpIdentityProvider> findIdentityProvidersByMcpProxyId(String mcpProxyId, String environmentId);

    /** Client secrets of the proxy's plans. */
    Map<String, String> findClientSecretsByMcpProxyId(String mcpProxyId, String environmentId);

    /** Resource types of the proxy's plans. */
    Map<String, String> findResourceTypesByMcpProxyId(String mcpProxyId, String environmentId);

    /** Deployed proxy flows. */
    McpProxyFlows findFlowsByMcpProxyId(String mcpProxyId, String environmentId);

    /** Deployed per-plan flows. */
    Map<String, List<Flow>> findPlanFlowsByMcpProxyId(String mcpProxyId, String environmentId);
}
