/*
 * A not-found failure for an MCP proxy. The proxy id goes into the message and is also passed as
 * the second argument.
 */
package com.mineza.gamma.module.aim.core.mcp.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class McpProxyNotFoundException extends NotFoundDomainException {

    public McpProxyNotFoundException(String mcpProxyId) {
        super("MCP proxy [" + mcpProxyId + "] not found", mcpProxyId);
    }
}
