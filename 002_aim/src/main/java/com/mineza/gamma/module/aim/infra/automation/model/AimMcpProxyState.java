/*
 * Holds the shape of an MCP proxy as applied, mirroring the spec's properties and adding a list of
 * tool statuses. It has no @NotBlank or @NotNull, and the @Valid on list element types matters
 * only if something validates the object. All lists start as null. addIdentityProvidersItem and
 * addPlansItem create their list on first use, while the plain list methods replace the whole list
 * with whatever is passed, including null.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.Valid;
import java.util.ArrayList;
import java.util.List;

/** The applied state of an MCP proxy, in the names of its spec; secrets are redacted by the handler. */
public class AimMcpProxyState {

    private String entityId;
    private String name;
    private String description;
    private String contextPath;
    /**
     * mode, proxy and studio are independent fields here as well; the class stores whatever
     * combination it is given.
     */
    private AimMcpProxyMode mode;
    private AimMcpProxyProxy proxy;
    private AimMcpProxyStudio studio;
    /**
     * This is the STARTED or STOPPED lifecycle value, not the state object as a whole.
     */
    private AimMcpProxyLifecycleState state;
    private List<@Valid AimMcpProxyIdentityProvider> identityProviders;
    private List<@Valid AimMcpProxyPlan> plans;
    private AimMcpProxyFlowExecution flowExecution;
    private List<@Valid AimMcpProxyFlow> flows;
    /**
     * Exists only on the state, not on the spec, and has no add method, so it is always set as a
     * whole through tools(...).
     */
    private List<AimMcpProxyToolStatus> tools;

    public AimMcpProxyState entityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    @JsonProperty("entityId")
    public String getEntityId() {
        return entityId;
    }

    public AimMcpProxyState name(String name) {
        this.name = name;
        return this;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public AimMcpProxyState description(String description) {
        this.description = description;
        return this;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    public AimMcpProxyState contextPath(String contextPath) {
        this.contextPath = contextPath;
        return this;
    }

    @JsonProperty("contextPath")
    public String getContextPath() {
        return contextPath;
    }

    public AimMcpProxyState mode(AimMcpProxyMode mode) {
        this.mode = mode;
        return this;
    }

    @JsonProperty("mode")
    public AimMcpProxyMode getMode() {
        return mode;
    }

    public AimMcpProxyState proxy(AimMcpProxyProxy proxy) {
        this.proxy = proxy;
        return this;
    }

    @JsonProperty("proxy")
    public AimMcpProxyProxy getProxy() {
        return proxy;
    }

    public AimMcpProxyState studio(AimMcpProxyStudio studio) {
        this.studio = studio;
        return this;
    }

    @JsonProperty("studio")
    public AimMcpProxyStudio getStudio() {
        return studio;
    }

    public AimMcpProxyState state(AimMcpProxyLifecycleState state) {
        this.state = state;
        return this;
    }

    @JsonProperty("state")
    public AimMcpProxyLifecycleState getState() {
        return state;
    }

    public AimMcpProxyState identityProviders(List<@Valid AimMcpProxyIdentityProvider> identityProviders) {
        this.identityProviders = identityProviders;
        return this;
    }

    /**
     * Creates a mutable ArrayList when the list is still null, then appends to it. If an immutable
     * list such as one from List.of was set earlier through identityProviders(...), add throws
     * UnsupportedOperationException.
     */
    public AimMcpProxyState addIdentityProvidersItem(AimMcpProxyIdentityProvider item) {
        if (this.identityProviders == null) {
            this.identityProviders = new ArrayList<>();
        }
        this.identityProviders.add(item);
        return this;
    }

    @JsonProperty("identityProviders")
    public List<@Valid AimMcpProxyIdentityProvider> getIdentityProviders() {
        return identityProviders;
    }

    public AimMcpProxyState plans(List<@Valid AimMcpProxyPlan> plans) {
        this.plans = plans;
        return this;
    }

    /**
     * Uses the same lazy creation as addIdentityProvidersItem: calling plans(null) and then
     * addPlansItem(p) leaves a one-element list.
     */
    public AimMcpProxyState addPlansItem(AimMcpProxyPlan item) {
        if (this.plans == null) {
            this.plans = new ArrayList<>();
        }
        this.plans.add(item);
        return this;
    }

    @JsonProperty("plans")
    public List<@Valid AimMcpProxyPlan> getPlans() {
        return plans;
    }

    public AimMcpProxyState flowExecution(AimMcpProxyFlowExecution flowExecution) {
        this.flowExecution = flowExecution;
        return this;
    }

    @JsonProperty("flowExecution")
    public AimMcpProxyFlowExecution getFlowExecution() {
        return flowExecution;
    }

    public AimMcpProxyState flows(List<@Valid AimMcpProxyFlow> flows) {
        this.flows = flows;
        return this;
    }

    @JsonProperty("flows")
    public List<@Valid AimMcpProxyFlow> getFlows() {
        return flows;
    }

    public AimMcpProxyState tools(List<AimMcpProxyToolStatus> tools) {
        this.tools = tools;
        return this;
    }

    @JsonProperty("tools")
    public List<AimMcpProxyToolStatus> getTools() {
        return tools;
    }
}
