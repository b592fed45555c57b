// Stand-in for the host's type: how the gateway turns a tool call into an HTTP request.
package io.gravitee.apim.core.mcp_tool.model;

import java.util.List;

public record McpToolGatewayMappingHttp(String method, String path, String contentType, List<String> pathParams, List<String> queryParams, List<String> headers) {}
