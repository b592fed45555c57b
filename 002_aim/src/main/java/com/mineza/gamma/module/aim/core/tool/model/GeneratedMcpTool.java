/*
 * Pairs each tool's client-facing definition with its gateway dispatch mapping.
 */
package com.mineza.gamma.module.aim.core.tool.model;

public record GeneratedMcpTool(GeneratedMcpToolDefinition toolDefinition, McpToolGatewayMapping gatewayMapping) {}
