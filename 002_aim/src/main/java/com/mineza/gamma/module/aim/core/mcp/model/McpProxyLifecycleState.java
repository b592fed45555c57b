/*
 * Two-valued declared run state of an MCP proxy, mapped from a started flag.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

/**
 * Declared MCP Proxy lifecycle state.
 */
public enum McpProxyLifecycleState {

    STARTED,

    STOPPED;

    public static McpProxyLifecycleState of(boolean started) {
        return started ? STARTED : STOPPED;
    }
}
