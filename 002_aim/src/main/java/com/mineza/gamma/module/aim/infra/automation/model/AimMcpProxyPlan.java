package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Equality covers name, security and flows together, so two plans with the same name but different
 * flows are not equal; matching on name alone has to compare getName() directly.
 */
@Schema(name = "AimMcpProxyPlan", description = "A plan consumers subscribe to; identified by its name within the proxy")
public class AimMcpProxyPlan {

  private String name;

  private AimMcpProxyPlanSecurity security;

  /**
   * Starts as an empty list rather than null, so a plan built without flows serializes them as an
   * empty array; flows(null) or setFlows(null) can still make it null.
   */
  @Valid
  private List<@Valid AimMcpProxyFlow> flows = new ArrayList<>();

  public AimMcpProxyPlan() {
  }

  public AimMcpProxyPlan(String name, AimMcpProxyPlanSecurity security) {
    this.name = name;
    this.security = security;
  }

  public AimMcpProxyPlan name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Name of the plan, the key plan convergence matches on
   * @return name
   */
  @NotNull 
  @Schema(name = "name", description = "Name of the plan, the key plan convergence matches on", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public AimMcpProxyPlan security(AimMcpProxyPlanSecurity security) {
    this.security = security;
    return this;
  }

  /**
   * Get security
   * @return security
   */
  @NotNull @Valid 
  @Schema(name = "security", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("security")
  public AimMcpProxyPlanSecurity getSecurity() {
    return security;
  }

  public void setSecurity(AimMcpProxyPlanSecurity security) {
    this.security = security;
  }

  /**
   * Keeps the caller's list itself, not a copy, so later changes to that list show up in this
   * plan.
   */
  public AimMcpProxyPlan flows(List<@Valid AimMcpProxyFlow> flows) {
    this.flows = flows;
    return this;
  }

  public AimMcpProxyPlan addFlowsItem(AimMcpProxyFlow flowsItem) {
    // Recreates the list when null was set through flows or setFlows, so adding never fails on a
    // null field.
    if (this.flows == null) {
      this.flows = new ArrayList<>();
    }
    this.flows.add(flowsItem);
    return this;
  }

  /**
   * Policy flows of the plan, in execution order, run before the proxy's own on requests the plan matched. Owned by the manifest like the proxy's flows, and — unlike `security` — free to change in place under the same plan name. 
   * @return flows
   */
  @Valid 
  @Schema(name = "flows", description = "Policy flows of the plan, in execution order, run before the proxy's own on requests the plan matched. Owned by the manifest like the proxy's flows, and — unlike `security` — free to change in place under the same plan name. ", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("flows")
  public List<@Valid AimMcpProxyFlow> getFlows() {
    return flows;
  }

  public void setFlows(List<@Valid AimMcpProxyFlow> flows) {
    this.flows = flows;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AimMcpProxyPlan aimMcpProxyPlan = (AimMcpProxyPlan) o;
    // Flows compare with List.equals, which respects order, fitting their role as execution order:
    // flows [a, b] and [b, a] make the plans unequal.
    return Objects.equals(this.name, aimMcpProxyPlan.name) &&
        Objects.equals(this.security, aimMcpProxyPlan.security) &&
        Objects.equals(this.flows, aimMcpProxyPlan.flows);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, security, flows);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AimMcpProxyPlan {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    security: ").append(toIndentedString(security)).append("\n");
    sb.append("    flows: ").append(toIndentedString(flows)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
