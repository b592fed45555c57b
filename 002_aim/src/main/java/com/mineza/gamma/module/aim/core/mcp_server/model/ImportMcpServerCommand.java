package com.mineza.gamma.module.aim.core.mcp_server.model;

/**
 * An MCP server to import with its source id and kind, its extensions and what discovery yielded
 * for it.
 */
public record ImportMcpServerCommand(
    String sourceId,
    String sourceKind,
    McpServerExtensions extensions,
    DiscoveredServer discovered
) {}
