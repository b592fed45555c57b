package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.UpdateMcpProxyPlanCommand;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Null;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Update of an MCP proxy plan.
 *
 * <p>{@code restrictions} is accepted in the body but must be null.
 *
 * <p>{@code generalConditions} and {@code order} are not part of this request.
 */
public record UpdateMcpPlanRequest(
    @NotBlank String name,
    @JsonProperty("security") @NotNull @Valid McpPlanSecurityDto securityConfig,
    @Nullable String description,
    @Nullable List<String> characteristics,
    @Nullable PlanValidation validation,
    @Nullable Boolean commentRequired,
    @Nullable String commentMessage,
    @Nullable List<String> excludedGroups,
    @Nullable List<String> tags,
    @Nullable String selectionRule,
    @Null(message = "Restrictions are set when a plan is created; edit them in the policy studio.")
        @Nullable JsonNode restrictions)
    implements UpdateMcpProxyPlanCommand {
  /** The security scheme mapped to its domain type. */
  @Override
  public McpProxyPlanSecurity security() {
    // The JSON field "security" binds to securityConfig so the component does not clash with this
    // security() accessor from the command interface. @NotNull holds only after Bean Validation;
    // on an unvalidated instance a missing security yields null here instead of a
    // NullPointerException.
    return securityConfig == null ? null : securityConfig.toCore();
  }
}
