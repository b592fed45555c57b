/*
 * URI, name, description and MIME type of an MCP resource, each annotated as nullable.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.model;

import org.jspecify.annotations.Nullable;

public record McpResourceDefinition(
    @Nullable String uri,
    @Nullable String name,
    @Nullable String description,
    @Nullable String mimeType
) {}
