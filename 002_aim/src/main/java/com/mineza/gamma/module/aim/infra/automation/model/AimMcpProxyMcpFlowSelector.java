/*
 * Flow selector of type MCP that holds a list of method names; the list is stored as passed,
 * without a copy, and may be null.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

public class AimMcpProxyMcpFlowSelector extends AimMcpProxyFlowSelector {

    private List<String> methods;

    @Override
    public String getType() {
        return "MCP";
    }

    public AimMcpProxyMcpFlowSelector methods(List<String> methods) {
        this.methods = methods;
        return this;
    }

    @JsonProperty("methods")
    public List<String> getMethods() {
        return methods;
    }
}
