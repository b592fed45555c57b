/*
 * Request payload listing API sources and the tools to import from them. Bean Validation requires
 * both lists to be non-empty and cascades the checks into each element.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMapping;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record ImportMcpToolsRequest(
	@NotEmpty @Valid List<ImportSourceRequest> sources,
	@NotEmpty @Valid List<ImportToolRequest> tools
) {
	/**
	 * Only configuration may be null; apiId and apiName must contain non-whitespace text.
	 */
	public record ImportSourceRequest(
		@NotBlank String apiId,
		@NotBlank String apiName,
		@Nullable String configuration
	) {}

	/**
	 * A tool links to a source only through apiId; the annotations require it to be non-blank but
	 * do not tie it to any entry in sources.
	 */
	public record ImportToolRequest(
		@NotBlank String apiId,
		@NotNull @Valid McpToolDefinition definition,
		@NotNull @Valid McpToolGatewayMapping gatewayMapping
	) {}
}
