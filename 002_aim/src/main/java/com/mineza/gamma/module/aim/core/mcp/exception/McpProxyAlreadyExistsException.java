/*
 * A validation failure raised when an entity id is already taken by an MCP proxy.
 */
package com.mineza.gamma.module.aim.core.mcp.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

public final class McpProxyAlreadyExistsException extends ValidationDomainException {

    public McpProxyAlreadyExistsException(String entityId) {
        // Passes the fixed code "mcp.proxy.already_exists" to the parent along with the message.
        super("An MCP proxy with the id [" + entityId + "] already exists in this environment.", "mcp.proxy.already_exists");
    }
}
