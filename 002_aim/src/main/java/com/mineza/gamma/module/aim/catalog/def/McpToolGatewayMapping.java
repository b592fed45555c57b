package com.mineza.gamma.module.aim.catalog.def;

/**
 * How one declared tool translates to a gateway HTTP operation.
 */
public record McpToolGatewayMapping(McpToolGatewayMappingHttp http) {}
