/*
 * Unchecked exception carrying a readable discovery failure reason and, optionally, the underlying
 * cause.
 */
package com.mineza.gamma.module.aim.catalog.imports;

public class McpDiscoveryException extends RuntimeException {

    public McpDiscoveryException(String message) {
        super(message);
    }

    public McpDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
