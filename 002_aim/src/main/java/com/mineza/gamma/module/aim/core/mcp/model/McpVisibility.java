package com.mineza.gamma.module.aim.core.mcp.model;

/** Visibility of an MCP proxy. */
public enum McpVisibility {
  /**
   * Visibility has only two values, public or private.
   */
  PUBLIC,
  PRIVATE,
}
