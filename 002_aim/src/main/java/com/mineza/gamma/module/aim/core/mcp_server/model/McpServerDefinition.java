package com.mineza.gamma.module.aim.core.mcp_server.model;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The discovery snapshot: what the upstream declared during the synchronisation handshake
 * (server info, negotiated protocol version, capabilities, prime instructions).
 */
public record McpServerDefinition(
    @Nullable ServerInfo serverInfo,
    @Nullable String protocolVersion,
    @Nullable Map<String, Object> capabilities,
    @Nullable String instructions
) {}
