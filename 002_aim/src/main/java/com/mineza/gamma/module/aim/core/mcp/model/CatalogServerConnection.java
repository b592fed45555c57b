package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The upstream MCP server of a catalog source: its {@code serverUrl} plus
 * the MCP protocol versions the source admits.
 *
 * @param serverUrl           upstream MCP server URL
 * @param protocolVersions    MCP protocol versions the source admits
 * @param sharedConfiguration the shared configuration for the MCP server. Can be null
 */
public record CatalogServerConnection(String serverUrl, Set<McpProtocolVersion> protocolVersions, @Nullable Map<String,Object> sharedConfiguration) {}
