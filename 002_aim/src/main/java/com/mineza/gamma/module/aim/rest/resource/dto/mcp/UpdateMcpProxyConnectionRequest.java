package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Update of the MCP proxy connection: the upstream MCP server URL plus its optional
 * {@code upstreamAuth} and {@code sharedConfiguration}.
 */
public record UpdateMcpProxyConnectionRequest(
    @NotBlank String serverUrl, @Nullable Map<String, Object> upstreamAuth, @Nullable Map<String, Object> sharedConfiguration) {}
