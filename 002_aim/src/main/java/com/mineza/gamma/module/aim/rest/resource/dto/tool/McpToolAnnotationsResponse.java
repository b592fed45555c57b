package com.mineza.gamma.module.aim.rest.resource.dto.tool;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.jspecify.annotations.Nullable;

/**
 * MCP tool behavioral annotations. Every field is optional; null values are
 * omitted from the serialized output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpToolAnnotationsResponse(@Nullable String title, @Nullable Boolean readOnlyHint, @Nullable Boolean destructiveHint,
		@Nullable Boolean idempotentHint, @Nullable Boolean openWorldHint) {
}
