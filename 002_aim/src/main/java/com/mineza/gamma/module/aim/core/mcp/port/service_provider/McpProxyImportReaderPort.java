package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportEnvelope;

/** Parses an MCP Proxy import artifact into the typed {@link McpProxyImportEnvelope}. */
public interface McpProxyImportReaderPort {
  /**
   * @param yaml           the artifact content
   * @param recovery       plan recovery information
   * @param organizationId the organization
   * @return typed envelope
   */
  McpProxyImportEnvelope read(String yaml, PlanRecovery recovery, String organizationId);
}
