/*
 * Binds a required server name to the upstream credential used for that server, built by chaining
 * the two fluent methods.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/** The credential a studio presents to one catalog MCP server. */
public class AimMcpProxyStudioUpstreamAuth {

    @NotBlank private String server;
    /**
     * Must be present and is validated in turn. Its concrete class is chosen from the nested
     * "type" property, so NONE, BEARER, OAUTH2 and the other registered types all fit here.
     */
    @NotNull @Valid private AimMcpProxyUpstreamAuth auth;

    public AimMcpProxyStudioUpstreamAuth server(String server) {
        this.server = server;
        return this;
    }

    @JsonProperty("server")
    public String getServer() {
        return server;
    }

    public AimMcpProxyStudioUpstreamAuth auth(AimMcpProxyUpstreamAuth auth) {
        this.auth = auth;
        return this;
    }

    @JsonProperty("auth")
    public AimMcpProxyUpstreamAuth getAuth() {
        return auth;
    }
}
