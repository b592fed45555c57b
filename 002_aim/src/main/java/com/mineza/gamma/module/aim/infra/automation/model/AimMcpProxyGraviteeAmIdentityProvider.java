/*
 * Identity provider of type GRAVITEE_AM that carries only a required name, set through a chaining
 * fluent method.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;

public class AimMcpProxyGraviteeAmIdentityProvider extends AimMcpProxyIdentityProvider {

    @NotBlank private String name;

    @Override
    public String getType() {
        return "GRAVITEE_AM";
    }

    public AimMcpProxyGraviteeAmIdentityProvider name(String name) {
        this.name = name;
        return this;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }
}
