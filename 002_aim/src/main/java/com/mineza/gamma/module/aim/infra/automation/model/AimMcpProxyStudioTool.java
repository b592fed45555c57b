/*
 * Pairs a required catalog server name with a required tool name, plus an optional alias; each
 * fluent method returns this instance for chaining.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;

/** A tool a studio exposes, picked from a catalog MCP server; {@code entityId} is set by the platform. */
public class AimMcpProxyStudioTool {

    @NotBlank private String server;
    @NotBlank private String tool;
    /**
     * alias may be null, and the class supplies no default for it.
     */
    private String alias;
    /**
     * Has no constraint, so a tool declared without an entity id still validates; the fluent
     * entityId method is how the value gets filled in.
     */
    private String entityId;

    public AimMcpProxyStudioTool server(String server) {
        this.server = server;
        return this;
    }

    @JsonProperty("server")
    public String getServer() {
        return server;
    }

    public AimMcpProxyStudioTool tool(String tool) {
        this.tool = tool;
        return this;
    }

    @JsonProperty("tool")
    public String getTool() {
        return tool;
    }

    public AimMcpProxyStudioTool alias(String alias) {
        this.alias = alias;
        return this;
    }

    @JsonProperty("alias")
    public String getAlias() {
        return alias;
    }

    public AimMcpProxyStudioTool entityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    @JsonProperty("entityId")
    public String getEntityId() {
        return entityId;
    }
}
