package com.mineza.gamma.module.aim.rest.resource.dto.tool;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Per-API outcome of a capability generation pass. {@code apiId} is the API the
 * tools and errors belong to; {@code serverDescription} is the server-level
 * summary for this API, null when unavailable. {@code tools} contains the
 * generated tools; {@code errors} contains the generation errors for the API.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ApiToolCapabilitiesResponse(String apiId, @Nullable String serverDescription, List<GeneratedMcpToolResponse> tools,
		List<CapabilityGenerationErrorResponse> errors) {
}
