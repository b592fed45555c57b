package com.mineza.gamma.module.aim.rest.resource.dto.tool;

/**
 * Gateway routing mapping (HTTP variant).
 */
public record McpToolGatewayMappingResponse(McpToolGatewayMappingHttpResponse http) {
}
