/*
 * Two validation modes, AUTO or MANUAL, for an MCP plan.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

public enum McpPlanValidation {
    AUTO,
    MANUAL
}
