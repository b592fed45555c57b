package com.mineza.gamma.module.aim.catalog.imports;

/**
 * Wire request to discover an MCP server: its endpoint and transport, and at most one credential (a static header or
 * OAuth client credentials).
 */
public record McpDiscoverRequest(
    String endpoint,
    String transport,
    String authHeaderName,
    String authHeaderValue,
    OAuthClientCredentials oauth
) {}
