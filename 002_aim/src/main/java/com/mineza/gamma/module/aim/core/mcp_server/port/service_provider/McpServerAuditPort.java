package com.mineza.gamma.module.aim.core.mcp_server.port.service_provider;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Records audit events for MCP-server mutations. */
public interface McpServerAuditPort {

  /**
   * The protocol versions served by an MCP server were changed — audited with the old and new list.
   *
   * @param previousVersions versions before the change (may be {@code null} if unknown)
   * @param currentVersions versions after the change
   */
  void protocolVersionsChanged(
      String organizationId,
      String environmentId,
      @Nullable String userId,
      String serverId,
      String serverName,
      @Nullable List<String> previousVersions,
      List<String> currentVersions);
}
