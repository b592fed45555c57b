/*
 * Plan security of type OAUTH2 that names a required provider and an optional list of scopes.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;
import java.util.List;

public class AimMcpProxyOAuth2PlanSecurity extends AimMcpProxyPlanSecurity {

    @NotBlank private String provider;
    /**
     * scopes has no constraint and may be null or empty; the fluent method stores the given list
     * without copying it.
     */
    private List<String> scopes;

    @Override
    public String getType() {
        return "OAUTH2";
    }

    public AimMcpProxyOAuth2PlanSecurity provider(String provider) {
        this.provider = provider;
        return this;
    }

    @JsonProperty("provider")
    public String getProvider() {
        return provider;
    }

    public AimMcpProxyOAuth2PlanSecurity scopes(List<String> scopes) {
        this.scopes = scopes;
        return this;
    }

    @JsonProperty("scopes")
    public List<String> getScopes() {
        return scopes;
    }
}
