/*
 * A validation failure for an MCP server. The code is kept in this class's own field, and the
 * parent receives only the message.
 */
package com.mineza.gamma.module.aim.core.mcp_server.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** An MCP server request the rules refuse; {@link #code()} names the rule. */
public class InvalidMcpServerException extends ValidationDomainException {

    private final String code;

    public InvalidMcpServerException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
