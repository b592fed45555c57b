/*
 * Immutable MCP server descriptor: server info, protocol version, a free-form capabilities map and
 * instructions.
 */
package com.mineza.gamma.module.aim.catalog.def;

import java.util.Map;

public record McpServerDefinition(
    ServerInfo serverInfo, String protocolVersion, Map<String, Object> capabilities, String instructions) {}
