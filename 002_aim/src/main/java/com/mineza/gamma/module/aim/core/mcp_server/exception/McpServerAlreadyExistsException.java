/*
 * A conflict failure for a duplicate MCP server. The code is kept here, and the parent receives
 * only the message.
 */
package com.mineza.gamma.module.aim.core.mcp_server.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/** An MCP server with the same entity id already exists in the environment. */
public class McpServerAlreadyExistsException extends ConflictDomainException {

    private final String code;

    public McpServerAlreadyExistsException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
