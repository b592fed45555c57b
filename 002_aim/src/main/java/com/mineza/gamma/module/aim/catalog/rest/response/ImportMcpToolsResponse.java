/*
 * Wraps imported MCP tools in a "data" list, each mapped by McpToolResponse.fromCore in input
 * order.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.mineza.gamma.module.aim.catalog.model.McpTool;

import java.util.List;

public record ImportMcpToolsResponse(List<McpToolResponse> data) {

    public static ImportMcpToolsResponse fromCore(List<McpTool> tools) {
        return new ImportMcpToolsResponse(tools.stream().map(McpToolResponse::fromCore).toList());
    }
}
