package com.mineza.gamma.module.aim.core.mcp_tool.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/**
 * Thrown when an operation targets a tool id not present in the environment.
 */
public class McpToolNotFoundException extends NotFoundDomainException {

    public McpToolNotFoundException(String id) {
        // The id appears in square brackets in the message.
        super("MCP tool [" + id + "] not found");
    }
}
