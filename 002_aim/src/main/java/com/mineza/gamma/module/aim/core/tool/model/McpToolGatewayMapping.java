/*
 * Wraps the HTTP dispatch details, its only mapping field.
 */
package com.mineza.gamma.module.aim.core.tool.model;

public record McpToolGatewayMapping(McpToolGatewayMappingHttp http) {
}
