/*
 * Identity provider of the Auth0 kind, a subtype of AimMcpProxyIdentityProvider. Its type is fixed
 * as "AUTH0", name and domain are required, and audience is optional.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;

public class AimMcpProxyAuth0IdentityProvider extends AimMcpProxyIdentityProvider {

    /**
     * Name and domain must not be blank under bean validation.
     */
    @NotBlank private String name;
    @NotBlank private String domain;
    /**
     * Optional, with no constraint.
     */
    private String audience;

    @Override
    public String getType() {
        return "AUTH0";
    }

    public AimMcpProxyAuth0IdentityProvider name(String name) {
        this.name = name;
        return this;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public AimMcpProxyAuth0IdentityProvider domain(String domain) {
        this.domain = domain;
        return this;
    }

    @JsonProperty("domain")
    public String getDomain() {
        return domain;
    }

    public AimMcpProxyAuth0IdentityProvider audience(String audience) {
        this.audience = audience;
        return this;
    }

    @JsonProperty("audience")
    public String getAudience() {
        return audience;
    }
}
