package com.mineza.gamma.module.aim.core.mcp_server.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

/** No MCP server exists with the given id; the id is named in the message. */
public class McpServerNotFoundException extends NotFoundDomainException {

    public McpServerNotFoundException(String id) {
        // A null id shows as "[null]".
        super("MCP server [" + id + "] not found");
    }
}
