package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.model.export.McpProxyExport;

import java.util.Map;
import java.util.UUID;

/** Assembles a persisted MCP Proxy ({@link McpProxyGammaRecord}) into its {@link McpProxyExport}. */
public interface McpProxyExportAssemblerPort {
  /**
   * Upstream auth is passed in keyed by catalog source id, which is the shape
   * findStudioBackendUpstreamAuth returns.
   */
  McpProxyExport assemble(McpProxyGammaRecord record, Map<UUID, McpUpstreamAuth> upstreamAuthBySourceId, String environmentId);
}
