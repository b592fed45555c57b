package com.mineza.gamma.module.aim.rest.resource.dto.tool;

/**
 * A generated tool: the tool definition plus the gateway routing mapping.
 */
public record GeneratedMcpToolResponse(GeneratedMcpToolDefinitionResponse toolDefinition, McpToolGatewayMappingResponse gatewayMapping) {
}
