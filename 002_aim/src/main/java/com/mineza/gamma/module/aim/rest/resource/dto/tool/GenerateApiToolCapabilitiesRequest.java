package com.mineza.gamma.module.aim.rest.resource.dto.tool;

import java.util.List;

/**
 * Request body for capability generation: the API ids to generate MCP
 * capabilities for.
 */
public record GenerateApiToolCapabilitiesRequest(List<String> apiIds) {
}
