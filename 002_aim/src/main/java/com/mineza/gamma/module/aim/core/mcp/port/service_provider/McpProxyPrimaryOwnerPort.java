package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPrimaryOwner;

import java.util.Optional;

/** Primary owner of an MCP proxy. */
public interface McpProxyPrimaryOwnerPort {
    /**
     * Empty when no primary owner is found for the proxy in that organization.
     */
    Optional<McpProxyPrimaryOwner> findPrimaryOwner(String organizationId, String mcpProxyId);
}
