/*
 * A validation failure for an MCP prompt. The code is kept in this class's own field, and the
 * parent receives only the message.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** An MCP prompt request the rules refuse; {@link #code()} names the rule. */
public class InvalidMcpPromptException extends ValidationDomainException {

    private final String code;

    public InvalidMcpPromptException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
