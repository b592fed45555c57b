/*
 * Client input for creating an MCP resource. Only definition is marked @NotNull;
 * CreateMcpResourceUseCase itself rejects a null parentId and a null or blank sourceId.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record CreateMcpResourceCommand(
    @Nullable String entityId,
    @Nullable String sourceId,
    @Nullable String parentId,
    @Nullable Map<String, String> metadata,
    @NotNull McpResourceDefinition definition
) {}
