/*
 * Not-found error for an MCP resource with the requested id in brackets, e.g. id abc gives "MCP
 * resource [abc] not found".
 */
package com.mineza.gamma.module.aim.core.mcp_resource.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class McpResourceNotFoundException extends NotFoundDomainException {

    public McpResourceNotFoundException(String id) {
        super("MCP resource [" + id + "] not found");
    }
}
