package com.mineza.gamma.module.aim.core.tool.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * HTTP dispatch info for a single tool, used by the gateway at MCP request time to invoke
 * the backing endpoint on behalf of an MCP client.
 */
public record McpToolGatewayMappingHttp(String method,
                                        String path,
                                        @Nullable String contentType,
                                        List<String> pathParams,
                                        List<String> queryParams,
                                        List<String> headers){
}
