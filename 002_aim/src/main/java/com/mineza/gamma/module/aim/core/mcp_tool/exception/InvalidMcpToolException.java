/*
 * A validation failure for an MCP tool. The code is kept in this class's own field, and the parent
 * receives only the message.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** An MCP tool request the rules refuse; {@link #code()} names the rule. */
public class InvalidMcpToolException extends ValidationDomainException {

    private final String code;

    public InvalidMcpToolException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
