/*
 * Immutable MCP tool descriptor: name, input schema map, and optional description, output schema
 * and annotations.
 */
package com.mineza.gamma.module.aim.catalog.def;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Null components are omitted when written as JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpToolDefinition(
    String name,
    @Nullable String description,
    Map<String, Object> inputSchema,
    @Nullable Map<String, Object> outputSchema,
    @Nullable McpToolAnnotations annotations) {}
