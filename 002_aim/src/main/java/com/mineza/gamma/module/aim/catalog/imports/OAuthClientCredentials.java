package com.mineza.gamma.module.aim.catalog.imports;

// OAuth 2.0 client-credentials used to fetch a bearer token for MCP discovery.
public record OAuthClientCredentials(String clientId, String clientSecret, String tokenUrl, String scope) {
}
