/*
 * Carries an MCP endpoint with its transport, static-header or OAuth credential settings, and a
 * prior discovery result.
 */
package com.mineza.gamma.module.aim.catalog.imports;

public record McpServerImportRequest(
    String endpoint,
    String transport,
    String authType,
    String authHeaderName,
    String authHeaderValue,
    String oauthClientId,
    String oauthTokenUrl,
    String oauthScope,
    String oauthClientSecret,
    McpDiscoverResult discoverResult) {
}
