// Stand-in for the host's type: an MCP tool generated from an OpenAPI operation.
package io.gravitee.apim.core.mcp_tool.model;

public record McpTool(McpToolDefinition toolDefinition, McpToolGatewayMapping gatewayMapping) {}
