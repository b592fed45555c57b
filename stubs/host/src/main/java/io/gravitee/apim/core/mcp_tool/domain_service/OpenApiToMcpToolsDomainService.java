// Stand-in for the host's type: turns an OpenAPI document into MCP tools (implemented in io.gravitee.apim.host.service).
package io.gravitee.apim.core.mcp_tool.domain_service;

import io.gravitee.apim.core.mcp_tool.model.OpenApiToMcpToolsResult;

public interface OpenApiToMcpToolsDomainService {
    OpenApiToMcpToolsResult parse(String openApiSpec);
}
