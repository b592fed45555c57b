/*
 * Mutable JSON model for the credential used toward an upstream MCP server. Setters are fluent and
 * return this, and getters name the JSON properties. Which fields apply depends on type:
 * headerName and headerValue go with header, while clientId, clientSecret, tokenUrl and scope go
 * with oauth2. The class does not check those pairings itself; only the type is constrained.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;

/** The credential the platform presents to the upstream MCP server: {@code none}, a static {@code header}, or {@code oauth2} client credentials. */
public class AimCatalogMcpServerAuth {

    /**
     * Defaults to "none" and must not be blank under bean validation. The value is not checked
     * against the three known types.
     */
    @NotBlank private String type = "none";
    /**
     * Header name and value for the header type.
     */
    private String headerName;
    private String headerValue;
    /**
     * Client credentials, token endpoint and scope for the oauth2 type.
     */
    private String clientId;
    private String clientSecret;
    private String tokenUrl;
    private String scope;

    /**
     * Returns this so that calls can be chained.
     */
    public AimCatalogMcpServerAuth type(String type) {
        this.type = type;
        return this;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    public AimCatalogMcpServerAuth headerName(String headerName) {
        this.headerName = headerName;
        return this;
    }

    @JsonProperty("headerName")
    public String getHeaderName() {
        return headerName;
    }

    public AimCatalogMcpServerAuth headerValue(String headerValue) {
        this.headerValue = headerValue;
        return this;
    }

    @JsonProperty("headerValue")
    public String getHeaderValue() {
        return headerValue;
    }

    public AimCatalogMcpServerAuth clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @JsonProperty("clientId")
    public String getClientId() {
        return clientId;
    }

    public AimCatalogMcpServerAuth clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    @JsonProperty("clientSecret")
    public String getClientSecret() {
        return clientSecret;
    }

    public AimCatalogMcpServerAuth tokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
        return this;
    }

    @JsonProperty("tokenUrl")
    public String getTokenUrl() {
        return tokenUrl;
    }

    public AimCatalogMcpServerAuth scope(String scope) {
        this.scope = scope;
        return this;
    }

    @JsonProperty("scope")
    public String getScope() {
        return scope;
    }
}
