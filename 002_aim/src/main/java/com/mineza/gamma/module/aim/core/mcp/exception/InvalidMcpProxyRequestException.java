/*
 * A validation failure for a malformed MCP proxy request, carrying only a message.
 */
package com.mineza.gamma.module.aim.core.mcp.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public class InvalidMcpProxyRequestException extends ValidationDomainException {

    public InvalidMcpProxyRequestException(String message) {
        super(message);
    }
}
