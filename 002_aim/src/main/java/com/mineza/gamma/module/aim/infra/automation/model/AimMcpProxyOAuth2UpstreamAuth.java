/*
 * Upstream credential of type OAUTH2 that holds the authorize and token endpoints, the client id
 * and secret, and the scopes. None of its fields carries a validation constraint, so any of them
 * may be null even when a spec is validated. Each fluent method stores its argument as given and
 * returns this instance.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.net.URI;
import java.util.List;

public class AimMcpProxyOAuth2UpstreamAuth extends AimMcpProxyUpstreamAuth {

    private URI authorizeUrl;
    private URI tokenUrl;
    private String clientId;
    private String clientSecret;
    private List<String> scopes;

    @Override
    public String getType() {
        // Shares the OAUTH2 name with AimMcpProxyOAuth2PlanSecurity without clashing, because each
        // name only chooses among the subtypes of its own base class.
        return "OAUTH2";
    }

    public AimMcpProxyOAuth2UpstreamAuth authorizeUrl(URI authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
        return this;
    }

    @JsonProperty("authorizeUrl")
    public URI getAuthorizeUrl() {
        return authorizeUrl;
    }

    public AimMcpProxyOAuth2UpstreamAuth tokenUrl(URI tokenUrl) {
        this.tokenUrl = tokenUrl;
        return this;
    }

    @JsonProperty("tokenUrl")
    public URI getTokenUrl() {
        return tokenUrl;
    }

    public AimMcpProxyOAuth2UpstreamAuth clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @JsonProperty("clientId")
    public String getClientId() {
        return clientId;
    }

    public AimMcpProxyOAuth2UpstreamAuth clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    @JsonProperty("clientSecret")
    public String getClientSecret() {
        return clientSecret;
    }

    public AimMcpProxyOAuth2UpstreamAuth scopes(List<String> scopes) {
        this.scopes = scopes;
        return this;
    }

    @JsonProperty("scopes")
    public List<String> getScopes() {
        return scopes;
    }
}
