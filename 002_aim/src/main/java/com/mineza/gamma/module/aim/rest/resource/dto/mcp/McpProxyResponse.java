package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStatus;

import org.jspecify.annotations.Nullable;

/**
 * An MCP proxy with its status, context path, server URL and mode.
 */
public record McpProxyResponse(
    String id,
    @Nullable String entityId,
    @Nullable String contextPath,
    String name,
    McpStatus status,
    @Nullable String serverUrl,
    McpProxyMode mode) {}
