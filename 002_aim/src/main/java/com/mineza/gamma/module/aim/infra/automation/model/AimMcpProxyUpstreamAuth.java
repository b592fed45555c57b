/*
 * Root of the upstream credential hierarchy; when JSON is read, the "type" property selects one of
 * six registered types, from NONE through OAUTH2.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Credential the gateway presents to the upstream MCP server, told apart by its {@code type}. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = AimMcpProxyNoUpstreamAuth.class, name = "NONE"),
    @JsonSubTypes.Type(value = AimMcpProxyPassthroughUpstreamAuth.class, name = "PASSTHROUGH"),
    @JsonSubTypes.Type(value = AimMcpProxyApiKeyUpstreamAuth.class, name = "API_KEY"),
    @JsonSubTypes.Type(value = AimMcpProxyBearerUpstreamAuth.class, name = "BEARER"),
    @JsonSubTypes.Type(value = AimMcpProxyBasicUpstreamAuth.class, name = "BASIC"),
    @JsonSubTypes.Type(value = AimMcpProxyOAuth2UpstreamAuth.class, name = "OAUTH2")
})
public abstract class AimMcpProxyUpstreamAuth {

    // Subclasses return their registered name here, and under EXISTING_PROPERTY the same value is
    // written out; a mismatch would make written JSON read back into another class or fail to
    // read.
    @JsonProperty("type")
    public abstract String getType();
}
