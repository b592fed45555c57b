/*
 * Carries the edit of an A2A proxy plan and serves directly as the core UpdateA2aProxyPlanCommand.
 * Bean Validation checks the fields, and the nested security DTO is validated in cascade. The core
 * side then reads plain values plus a security() view converted from the DTO.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.UpdateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Null;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record UpdateA2aPlanRequest(
    @NotBlank String name,
    @JsonProperty("security") @NotNull @Valid A2aPlanSecurityDto securityConfig,
    @Nullable String description,
    @Nullable List<String> characteristics,
    @Nullable PlanValidation validation,
    @Nullable Boolean commentRequired,
    @Nullable String commentMessage,
    @Nullable List<String> excludedGroups,
    @Nullable List<String> tags,
    @Nullable String selectionRule,
    @Nullable @Null(message = "Restrictions are set when a plan is created; edit them in the policy studio.") JsonNode restrictions)
    implements UpdateA2aProxyPlanCommand {

  @Override
  public @Nullable A2aProxyPlanSecurity security() {
    // The null check covers calls made without a validator run, since @NotNull on securityConfig
    // is only enforced when validation actually happens.
    return securityConfig == null ? null : securityConfig.toCore();
  }
}
