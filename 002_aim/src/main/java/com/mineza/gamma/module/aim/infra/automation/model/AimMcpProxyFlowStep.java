/*
 * Mutable JSON model for a single step in a flow. It holds a required policy, an optional
 * condition, and free-form configuration, and its fluent setters return this.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;
import java.util.Map;

/** One policy step of a flow; its configuration is an opaque JSON object. */
public class AimMcpProxyFlowStep {

    private String name;
    private String description;
    private Boolean enabled;
    /**
     * Must not be blank under bean validation, while every other field is optional.
     */
    @NotBlank private String policy;
    private String condition;
    /**
     * Kept as a plain map with no validation, so its keys depend on the chosen policy.
     */
    private Map<String, Object> configuration;

    public AimMcpProxyFlowStep name(String name) {
        this.name = name;
        return this;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public AimMcpProxyFlowStep description(String description) {
        this.description = description;
        return this;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    public AimMcpProxyFlowStep enabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @JsonProperty("enabled")
    public Boolean getEnabled() {
        return enabled;
    }

    public AimMcpProxyFlowStep policy(String policy) {
        this.policy = policy;
        return this;
    }

    @JsonProperty("policy")
    public String getPolicy() {
        return policy;
    }

    public AimMcpProxyFlowStep condition(String condition) {
        this.condition = condition;
        return this;
    }

    @JsonProperty("condition")
    public String getCondition() {
        return condition;
    }

    /**
     * Sets the configuration map and returns this for chaining; it pairs with getConfiguration for
     * the JSON property.
     */
    public AimMcpProxyFlowStep _configuration(Map<String, Object> configuration) {
        this.configuration = configuration;
        return this;
    }

    @JsonProperty("configuration")
    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}
