/*
 * Record that Jackson binds from the JSON body for creating a plan on an MCP proxy, and that also
 * serves as the core create-plan command. The "security" and "restrictions" JSON fields are held
 * as DTOs, and the overriding accessors convert them with toCore on each call, so callers of the
 * command only see core types.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRestrictions;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.PlanRestrictionsDto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * HTTP request body for creating a plan on an API MCP Proxy.
 */
public record CreateMcpPlanRequest(@NotBlank String name, @Nullable String description,
        @Nullable List<String> characteristics, @Nullable PlanValidation validation, boolean commentRequired,
        @JsonProperty("security") @NotNull @Valid McpPlanSecurityDto securityConfig, @Nullable String commentMessage,
        @Nullable List<String> excludedGroups, @Nullable List<String> tags, @Nullable String selectionRule,
        @JsonProperty("restrictions") @Valid @Nullable PlanRestrictionsDto restrictionsConfig)
        implements CreateMcpProxyPlanCommand {

  @Override
  public PlanValidation validation() {
    // An absent or null "validation" field yields PlanValidation.MANUAL through the command
    // accessor, while the record component itself stays null.
    return validation != null ? validation : PlanValidation.MANUAL;
  }

  @Override
  public McpProxyPlanSecurity security() {
    // Validation calls this accessor too: a missing "security" field gives null, which @NotNull
    // refuses.
    return securityConfig == null ? null : securityConfig.toCore();
  }

  @Override
  public @Nullable PlanRestrictions restrictions() {
    // Restrictions are optional, so a missing DTO stays null rather than becoming an empty
    // restriction set.
    return restrictionsConfig == null ? null : restrictionsConfig.toCore();
  }
}
