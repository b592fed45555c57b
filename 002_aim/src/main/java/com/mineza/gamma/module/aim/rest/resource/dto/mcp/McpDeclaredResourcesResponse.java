package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import java.util.List;

/**
 * Resource names declared in tool metadata.
 *
 * @param names the declared resource names
 */
public record McpDeclaredResourcesResponse(List<String> names) {
}
