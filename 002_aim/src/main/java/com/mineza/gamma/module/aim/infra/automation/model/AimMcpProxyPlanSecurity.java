/*
 * Root of the plan security hierarchy; when JSON is read, the "type" property picks KEY_LESS,
 * API_KEY or OAUTH2.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Security of a plan, told apart by its {@code type}. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = AimMcpProxyKeyLessPlanSecurity.class, name = "KEY_LESS"),
    @JsonSubTypes.Type(value = AimMcpProxyApiKeyPlanSecurity.class, name = "API_KEY"),
    @JsonSubTypes.Type(value = AimMcpProxyOAuth2PlanSecurity.class, name = "OAUTH2")
})
public abstract class AimMcpProxyPlanSecurity {

    // Each subclass returns its registered name here, and under EXISTING_PROPERTY that value is
    // what gets written as "type".
    @JsonProperty("type")
    public abstract String getType();
}
