package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import jakarta.validation.constraints.NotBlank;

/**
 * Update of the MCP proxy entrypoints configuration: its context path.
 */
public record UpdateMcpProxyEntrypointsRequest(@NotBlank String contextPath) {}
