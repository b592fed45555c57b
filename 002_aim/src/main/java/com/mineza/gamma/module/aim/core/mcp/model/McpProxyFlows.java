package com.mineza.gamma.module.aim.core.mcp.model;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Declared APIM flows for an MCP Proxy API.
 *
 * @param flowExecution APIM flow-execution configuration
 * @param flows         root (API-level) flows; empty when none
 */
public record McpProxyFlows(@Nullable FlowExecution flowExecution, List<Flow> flows) {

    public McpProxyFlows {
        // Null becomes an empty list. Otherwise the list is copied immutably, so later changes to
        // the caller's list are not seen.
        flows = flows == null ? List.of() : List.copyOf(flows);
    }

    /**
     * No flow-execution configuration and no flows.
     */
    public static McpProxyFlows none() {
        return new McpProxyFlows(null, List.of());
    }
}
