package com.mineza.gamma.module.aim.core.mcp_server.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Update request for an MCP server.
 */
public record UpdateMcpServerCommand(
    /** Declarative identity; may be null. */
    @Nullable String entityId,
    /** May be null. */
    @Nullable String sourceId,
    @Nullable Map<String, String> metadata,
    @NotNull McpServerDefinition definition,
    @NotNull McpServerExtensions extensions
) {}
