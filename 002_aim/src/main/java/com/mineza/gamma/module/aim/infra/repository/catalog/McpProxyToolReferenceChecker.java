/*
 * Lists the MCP proxies that reference a catalog tool. It turns the tool id into a UUID, asks the
 * proxy repository for proxies referencing that catalog item, and maps each one to a ToolReference
 * with its id, name and context path. Results stay in repository order, with no sorting.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ToolReferenceChecker;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * {@link com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ToolReferenceChecker}
 * adapter backed by the MCP proxy repository.
 */
@Component
@AllArgsConstructor
public class McpProxyToolReferenceChecker implements ToolReferenceChecker {

    private final GammaMcpProxyRepository mcpProxyRepository;

    @Override
    public List<ToolReference> findReferencingProxies(String environmentId, String toolId) {
        return mcpProxyRepository.findReferencingCatalogItem(UUID.fromString(toolId), environmentId).stream()
                .map(proxy -> new ToolReference(proxy.id(), proxy.name(), proxy.contextPath()))
                .toList();
    }
}
