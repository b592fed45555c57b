// Stand-in for the host's type: how the gateway serves a generated tool.
package io.gravitee.apim.core.mcp_tool.model;

public record McpToolGatewayMapping(McpToolGatewayMappingHttp http) {}
