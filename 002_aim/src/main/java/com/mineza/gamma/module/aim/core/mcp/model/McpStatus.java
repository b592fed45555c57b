package com.mineza.gamma.module.aim.core.mcp.model;

/** Runtime status of an MCP proxy. */
public enum McpStatus {
  /**
   * A proxy is either running or stopped; no intermediate state exists.
   */
  RUNNING,
  STOPPED,
}
