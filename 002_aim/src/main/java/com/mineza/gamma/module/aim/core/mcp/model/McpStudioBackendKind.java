/*
 * Tags returned by McpStudioBackend.kind() to tell the three backend kinds apart.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

public enum McpStudioBackendKind {
  MCP_PROXY,
  MCP_HTTP,
  MCP_WORKFLOW
}
