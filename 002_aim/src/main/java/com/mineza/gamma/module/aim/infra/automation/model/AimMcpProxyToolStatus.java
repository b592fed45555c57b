/*
 * Holds one applied tool: server, tool name, alias and entity id as on the studio tool, plus an
 * authPolicyRef. It carries no validation annotations, so every field may be null. Each fluent
 * method stores its argument and returns this instance for chaining.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A studio tool as applied, with the policy reference derived from its entity id. */
public class AimMcpProxyToolStatus {

    private String server;
    private String tool;
    private String alias;
    private String entityId;
    /**
     * Only stored and returned; this class does not compute it from entityId, so whoever builds
     * the status sets both values.
     */
    private String authPolicyRef;

    public AimMcpProxyToolStatus server(String server) {
        this.server = server;
        return this;
    }

    @JsonProperty("server")
    public String getServer() {
        return server;
    }

    public AimMcpProxyToolStatus tool(String tool) {
        this.tool = tool;
        return this;
    }

    @JsonProperty("tool")
    public String getTool() {
        return tool;
    }

    public AimMcpProxyToolStatus alias(String alias) {
        this.alias = alias;
        return this;
    }

    @JsonProperty("alias")
    public String getAlias() {
        return alias;
    }

    public AimMcpProxyToolStatus entityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    @JsonProperty("entityId")
    public String getEntityId() {
        return entityId;
    }

    public AimMcpProxyToolStatus authPolicyRef(String authPolicyRef) {
        this.authPolicyRef = authPolicyRef;
        return this;
    }

    @JsonProperty("authPolicyRef")
    public String getAuthPolicyRef() {
        return authPolicyRef;
    }
}
