/*
 * Mutable JSON model for one flow. It holds its selectors, its request and response step lists,
 * and its tags. Fluent setters return this, and getters name the JSON properties.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.Valid;
import java.util.List;

/** A policy flow, in execution order. */
public class AimMcpProxyFlow {

    private String name;
    /**
     * Nullable Boolean, so an unset flag stays distinct from false.
     */
    private Boolean enabled;
    private List<@Valid AimMcpProxyFlowSelector> selectors;
    private List<@Valid AimMcpProxyFlowStep> request;
    private List<@Valid AimMcpProxyFlowStep> response;
    /**
     * Plain strings with no validation.
     */
    private List<String> tags;

    public AimMcpProxyFlow name(String name) {
        this.name = name;
        return this;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public AimMcpProxyFlow enabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @JsonProperty("enabled")
    public Boolean getEnabled() {
        return enabled;
    }

    public AimMcpProxyFlow selectors(List<@Valid AimMcpProxyFlowSelector> selectors) {
        this.selectors = selectors;
        return this;
    }

    @JsonProperty("selectors")
    public List<@Valid AimMcpProxyFlowSelector> getSelectors() {
        return selectors;
    }

    public AimMcpProxyFlow request(List<@Valid AimMcpProxyFlowStep> request) {
        this.request = request;
        return this;
    }

    @JsonProperty("request")
    public List<@Valid AimMcpProxyFlowStep> getRequest() {
        return request;
    }

    public AimMcpProxyFlow response(List<@Valid AimMcpProxyFlowStep> response) {
        this.response = response;
        return this;
    }

    @JsonProperty("response")
    public List<@Valid AimMcpProxyFlowStep> getResponse() {
        return response;
    }

    public AimMcpProxyFlow tags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    @JsonProperty("tags")
    public List<String> getTags() {
        return tags;
    }
}
