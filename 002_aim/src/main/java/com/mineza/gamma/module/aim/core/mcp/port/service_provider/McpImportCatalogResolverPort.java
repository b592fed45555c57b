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
   * Resolution runs against one environment's catalog, so the same export can resolve to
   * different local entries in another environment.
   */
  Resolved resolve(McpProxyExport.Specification specification, List<McpProxyExport.SourceUpstreamAuth> sourceUpstreamAuth, String environmentId);

  record Resolved(ImportMcpStudioCommand.ResolvedSpecification specification, List<McpStudioUpstreamAuthEntry> upstreamAuth) {}
}
