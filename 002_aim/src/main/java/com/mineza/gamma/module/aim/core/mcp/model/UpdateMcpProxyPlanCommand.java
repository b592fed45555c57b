/*
 * Plan edit command that also carries the plan's new security. Validation requires it to be
 * present and cascades into the chosen variant.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanEditCommand;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

public interface UpdateMcpProxyPlanCommand extends PlanEditCommand {
  @NotNull
  @Valid
  McpProxyPlanSecurity security();
}
