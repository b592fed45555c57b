// Stand-in for the host's type: the behaviour hints of an MCP tool generated from an OpenAPI operation.
package io.gravitee.apim.core.mcp_tool.model;

public record McpToolAnnotations(String title, Boolean readOnlyHint, Boolean destructiveHint, Boolean idempotentHint, Boolean openWorldHint) {}
