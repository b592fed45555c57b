/*
 * Upstream auth of type PASSTHROUGH, which adds no fields to the base type.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AimMcpProxyPassthroughUpstreamAuth extends AimMcpProxyUpstreamAuth {

    @Override
    public String getType() {
        return "PASSTHROUGH";
    }
}
