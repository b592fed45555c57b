package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportEnvelope;

/** Parses an MCP Proxy import artifact into the typed {@link McpProxyImportEnvelope}. */
public interface McpProxyImportReaderPort {
  /**
   * @param json           the artifact content
   * @param planRecovery   plan recovery information
   * @param environmentId  the environment
   * @return typed envelope
   */
  McpProxyImportEnvelope read(String json, PlanRecovery planRecovery, String environmentId);
}
