package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.ImportMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioUpstreamAuthEntry;
import com.mineza.gamma.module.aim.core.mcp.model.export.McpProxyExport;

import java.util.List;

/**
 * Resolves the source references carried by an exported Studio specification and its per-source upstream auth against the local catalog.
 */
public interface McpImportCatalogResolverPort {
  /**
   * Resolution runs against one organization's catalog, so the same export can resolve to
   * different local entries in another organization.
   */
  Resolved resolve(McpProxyExport.Specification specification, List<McpProxyExport.SourceUpstreamAuth> upstreamAuth, String organizationId);

  record Resolved(ImportMcpStudioCommand.ResolvedSpecification specification, List<McpStudioUpstreamAuthEntry> upstreamAuth) {}
}
