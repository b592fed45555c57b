package com.mineza.gamma.module.aim.core.mcp_server.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Creation request for an MCP server. The MCP proxy payload (description, transport, endpoint,
 * auth) travels in {@link McpServerExtensions}.
 */
public record CreateMcpServerCommand(
    /** Declarative identity; may be null. */
    @Nullable String entityId,
    /** May be null. */
    @Nullable String sourceId,
    @Nullable Map<String, String> metadata,
    @NotNull McpServerDefinition definition,
    @NotNull McpServerExtensions extensions
) {}
