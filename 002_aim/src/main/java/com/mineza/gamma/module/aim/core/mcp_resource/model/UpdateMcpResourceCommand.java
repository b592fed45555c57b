/*
 * Client input for updating an MCP resource. A null parentId makes UpdateMcpResourceUseCase keep
 * the stored parent, and a null or blank sourceId is rejected.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record UpdateMcpResourceCommand(
    @Nullable String entityId,
    @Nullable String sourceId,
    @Nullable String parentId,
    @Nullable Map<String, String> metadata,
    @NotNull McpResourceDefinition definition
) {}
