/*
 * Upstream auth of the bearer kind, holding one token; its type is fixed as "BEARER".
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AimMcpProxyBearerUpstreamAuth extends AimMcpProxyUpstreamAuth {

    /**
     * No validation constraint, so the token may be null.
     */
    private String token;

    @Override
    public String getType() {
        return "BEARER";
    }

    public AimMcpProxyBearerUpstreamAuth token(String token) {
        this.token = token;
        return this;
    }

    @JsonProperty("token")
    public String getToken() {
        return token;
    }
}
