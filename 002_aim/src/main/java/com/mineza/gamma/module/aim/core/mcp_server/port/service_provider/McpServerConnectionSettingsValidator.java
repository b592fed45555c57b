package com.mineza.gamma.module.aim.core.mcp_server.port.service_provider;

import java.util.Map;

/** Validates and normalizes the provider-owned portion of an MCP server's connection settings. */
public interface McpServerConnectionSettingsValidator {
  /**
   * Callers should keep the returned map, because it is the normalized form of the input.
   */
  Map<String, Object> validate(Map<String, Object> connectionSettings);
}
