// Stand-in for the host's type: the MCP tools generated from an OpenAPI document.
package io.gravitee.apim.core.mcp_tool.model;

import java.util.List;

public record OpenApiToMcpToolsResult(List<McpTool> result, List<ParseError> errors, String serverDescription) {}
