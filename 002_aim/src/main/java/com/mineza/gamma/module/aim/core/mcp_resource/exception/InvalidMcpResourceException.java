/*
 * A validation failure for an MCP resource. The code is kept in this class's own field, and the
 * parent receives only the message.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** An MCP resource request the rules refuse; {@link #code()} names the rule. */
public class InvalidMcpResourceException extends ValidationDomainException {

    private final String code;

    public InvalidMcpResourceException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
