/*
 * Upstream auth of type NONE, which carries no credential fields.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AimMcpProxyNoUpstreamAuth extends AimMcpProxyUpstreamAuth {

    @Override
    public String getType() {
        return "NONE";
    }
}
