/*
 * Upstream auth of the basic kind, with a required username and an unchecked password. Its type is
 * fixed as "BASIC".
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;

public class AimMcpProxyBasicUpstreamAuth extends AimMcpProxyUpstreamAuth {

    /**
     * Only the username is validated, so the password may be null.
     */
    @NotBlank private String username;
    private String password;

    @Override
    public String getType() {
        return "BASIC";
    }

    public AimMcpProxyBasicUpstreamAuth username(String username) {
        this.username = username;
        return this;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    public AimMcpProxyBasicUpstreamAuth password(String password) {
        this.password = password;
        return this;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }
}
