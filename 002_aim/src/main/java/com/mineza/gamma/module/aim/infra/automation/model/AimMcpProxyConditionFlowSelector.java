/*
 * Flow selector that picks a flow by a condition; its type is fixed as "CONDITION".
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;

public class AimMcpProxyConditionFlowSelector extends AimMcpProxyFlowSelector {

    /**
     * The condition text must not be blank under bean validation.
     */
    @NotBlank private String condition;

    @Override
    public String getType() {
        return "CONDITION";
    }

    public AimMcpProxyConditionFlowSelector condition(String condition) {
        this.condition = condition;
        return this;
    }

    @JsonProperty("condition")
    public String getCondition() {
        return condition;
    }
}
