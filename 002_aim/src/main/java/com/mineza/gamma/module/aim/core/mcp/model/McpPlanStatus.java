/*
 * Four lifecycle states, STAGING through CLOSED, for an MCP plan.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

public enum McpPlanStatus {

    STAGING,
    PUBLISHED,
    DEPRECATED,
    CLOSED
}
