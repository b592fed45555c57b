/*
 * A not-found failure naming both the plan id and the proxy id in its message.
 */
package com.mineza.gamma.module.aim.core.mcp.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class McpPlanNotFoundException extends NotFoundDomainException {

    public McpPlanNotFoundException(String mcpProxyId, String planId) {
        super("MCP plan [" + planId + "] not found for proxy [" + mcpProxyId + "]");
    }
}
