/*
 * Holds the declared form of an MCP proxy as read from automation input: identity, context path,
 * mode, proxy or studio settings, lifecycle state, identity providers, plans and flows. Each
 * fluent method stores its argument as given and returns this instance, so a spec is built by
 * chaining calls, and Jackson writes it through the annotated getters. The constraints apply only
 * when a Bean Validation validator checks the spec. @Valid on fields and on list element types
 * makes that check descend into nested objects.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import java.util.ArrayList;
import java.util.List;

/** Declarative specification of an MCP proxy or studio (automation kind {@code mcp-proxies}). */
public class AimMcpProxySpec {

    @NotBlank private String entityId;
    @NotBlank private String name;
    private String description;
    @NotBlank private String contextPath;
    /**
     * mode is required, while proxy and studio are both optional, and nothing in this class ties
     * which of the two is set to the chosen mode.
     */
    @NotNull private AimMcpProxyMode mode;
    @Valid private AimMcpProxyProxy proxy;
    @Valid private AimMcpProxyStudio studio;
    /**
     * state carries no constraint, so a spec may leave the lifecycle state out.
     */
    private AimMcpProxyLifecycleState state;
    /**
     * Starts as an empty list, so a spec without identity providers reads as empty rather than
     * null; the fluent method, however, replaces the list outright and accepts null.
     */
    private List<@Valid AimMcpProxyIdentityProvider> identityProviders = new ArrayList<>();
    @NotNull private List<@Valid AimMcpProxyPlan> plans = new ArrayList<>();
    @Valid private AimMcpProxyFlowExecution flowExecution;
    /**
     * flows starts as null, unlike the two lists above.
     */
    private List<@Valid AimMcpProxyFlow> flows;

    public AimMcpProxySpec entityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    @JsonProperty("entityId")
    public String getEntityId() {
        return entityId;
    }

    public AimMcpProxySpec name(String name) {
        this.name = name;
        return this;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public AimMcpProxySpec description(String description) {
        this.description = description;
        return this;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    public AimMcpProxySpec contextPath(String contextPath) {
        this.contextPath = contextPath;
        return this;
    }

    @JsonProperty("contextPath")
    public String getContextPath() {
        return contextPath;
    }

    public AimMcpProxySpec mode(AimMcpProxyMode mode) {
        this.mode = mode;
        return this;
    }

    @JsonProperty("mode")
    public AimMcpProxyMode getMode() {
        return mode;
    }

    public AimMcpProxySpec proxy(AimMcpProxyProxy proxy) {
        this.proxy = proxy;
        return this;
    }

    @JsonProperty("proxy")
    public AimMcpProxyProxy getProxy() {
        return proxy;
    }

    public AimMcpProxySpec studio(AimMcpProxyStudio studio) {
        this.studio = studio;
        return this;
    }

    @JsonProperty("studio")
    public AimMcpProxyStudio getStudio() {
        return studio;
    }

    public AimMcpProxySpec state(AimMcpProxyLifecycleState state) {
        this.state = state;
        return this;
    }

    @JsonProperty("state")
    public AimMcpProxyLifecycleState getState() {
        return state;
    }

    public AimMcpProxySpec identityProviders(List<@Valid AimMcpProxyIdentityProvider> identityProviders) {
        this.identityProviders = identityProviders;
        return this;
    }

    @JsonProperty("identityProviders")
    public List<@Valid AimMcpProxyIdentityProvider> getIdentityProviders() {
        return identityProviders;
    }

    public AimMcpProxySpec plans(List<@Valid AimMcpProxyPlan> plans) {
        this.plans = plans;
        return this;
    }

    @JsonProperty("plans")
    public List<@Valid AimMcpProxyPlan> getPlans() {
        return plans;
    }

    public AimMcpProxySpec flowExecution(AimMcpProxyFlowExecution flowExecution) {
        this.flowExecution = flowExecution;
        return this;
    }

    @JsonProperty("flowExecution")
    public AimMcpProxyFlowExecution getFlowExecution() {
        return flowExecution;
    }

    public AimMcpProxySpec flows(List<@Valid AimMcpProxyFlow> flows) {
        this.flows = flows;
        return this;
    }

    @JsonProperty("flows")
    public List<@Valid AimMcpProxyFlow> getFlows() {
        return flows;
    }
}
