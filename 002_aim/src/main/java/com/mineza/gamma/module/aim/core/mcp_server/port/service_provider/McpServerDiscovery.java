package com.mineza.gamma.module.aim.core.mcp_server.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp_server.model.DiscoveredServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;

/** Contacts an MCP server and returns what it declares. */
public interface McpServerDiscovery {

  /**
   * Makes an outbound call to the server, so callers check stored settings before invoking it.
   */
  DiscoveredServer discover(McpServerExtensions connection);
}
