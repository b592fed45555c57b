/*
 * The two modes an MCP proxy runs in: plain proxy or Studio.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

public enum McpProxyMode {
    PROXY,
    STUDIO
}
