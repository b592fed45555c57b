// Stand-in for the host's type: a problem found while turning an OpenAPI document into MCP tools.
package io.gravitee.apim.core.mcp_tool.model;

public record ParseError(String key, String message) {}
