/*
 * An exception recording which lifecycle step failed, START or DEPLOY, and the entity id involved.
 * The proxy id appears only in the message.
 */
package com.mineza.gamma.module.aim.core.mcp.exception;

/** A start or deploy of an MCP proxy failed after its definition was written. */
public class McpProxyLifecycleException extends RuntimeException {

    public enum Operation {
        START,
        DEPLOY,
    }

    private final Operation operation;
    private final String entityId;

    public McpProxyLifecycleException(Operation operation, String proxyId, String entityId, RuntimeException cause) {
        // Calls cause.getMessage() here, so cause must not be null. For example, DEPLOY for proxy
        // p1 with the message "timeout" reads "MCP proxy [p1] deploy failed: timeout".
        super("MCP proxy [" + proxyId + "] " + operation.name().toLowerCase(java.util.Locale.ROOT) + " failed: " + cause.getMessage(), cause);
        this.operation = operation;
        this.entityId = entityId;
    }

    public Operation operation() {
        return operation;
    }

    public String entityId() {
        return entityId;
    }

    /** The cause's text, never null. */
    public String cause() {
        // String.valueOf turns a null cause message into the text "null" instead of returning
        // null.
        return String.valueOf(getCause().getMessage());
    }
}
