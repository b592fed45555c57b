/*
 * Abstract base for flow selectors. Jackson reads the "type" property to decide which subtype to
 * build, so "MCP" maps to AimMcpProxyMcpFlowSelector and "CONDITION" maps to
 * AimMcpProxyConditionFlowSelector.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A flow selector, told apart by its {@code type}. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // EXISTING_PROPERTY means the type name is written from getType, not added by Jackson. Each
    // subtype's getType must therefore return the same name as its entry here.
    @JsonSubTypes.Type(value = AimMcpProxyMcpFlowSelector.class, name = "MCP"),
    @JsonSubTypes.Type(value = AimMcpProxyConditionFlowSelector.class, name = "CONDITION")
})
public abstract class AimMcpProxyFlowSelector {

    // Each subtype returns a fixed name that matches its subtype entry.
    @JsonProperty("type")
    public abstract String getType();
}
