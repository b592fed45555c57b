package com.mineza.gamma.module.aim.core.mcp_tool.model;

import org.jspecify.annotations.Nullable;

/** The behaviour hints an MCP tool declares. */
public record McpToolAnnotations(
    @Nullable String title,
    @Nullable Boolean readOnlyHint,
    @Nullable Boolean destructiveHint,
    @Nullable Boolean idempotentHint,
    @Nullable Boolean openWorldHint
) {}
