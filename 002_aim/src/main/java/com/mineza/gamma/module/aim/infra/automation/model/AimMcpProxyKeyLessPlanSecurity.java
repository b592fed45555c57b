/*
 * Plan security of type KEY_LESS, with no settings beyond its type.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AimMcpProxyKeyLessPlanSecurity extends AimMcpProxyPlanSecurity {

    @Override
    public String getType() {
        return "KEY_LESS";
    }
}
