/*
 * A subtype of McpDiscoveryException, so handlers that catch the parent also catch it; both
 * constructors only pass their arguments on to the parent.
 */
package com.mineza.gamma.module.aim.catalog.imports;

/** The MCP server or its token endpoint refused the request for lack of authorization. */
public class McpDiscoveryAuthRequiredException extends McpDiscoveryException {

    public McpDiscoveryAuthRequiredException(String message) {
        super(message);
    }

    public McpDiscoveryAuthRequiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
