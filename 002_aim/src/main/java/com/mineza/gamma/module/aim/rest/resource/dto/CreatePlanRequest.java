/*
 * Binds the JSON body for adding a plan and serves directly as the core create-plan command. The
 * JSON "security" and "restrictions" objects fill DTO fields, and the command accessors convert
 * them to core models on each call. The name must not be blank, and validation and security must
 * be present. Description, characteristics, comment message, excluded groups, tags, selection rule
 * and restrictions may all be absent.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRestrictions;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.llm.model.CreatePlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.PlanRestrictionsDto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record CreatePlanRequest(
                                @NotBlank String name,
                                @Nullable String description,
                                @Nullable List<String> characteristics,
                                @NotNull PlanValidation validation,
                                boolean commentRequired,
                                @JsonProperty("security") @NotNull @Valid PlanSecurityDto securityConfig,
                                @Nullable String commentMessage,
                                @Nullable List<String> excludedGroups,
                                @Nullable List<String> tags,
                                @Nullable String selectionRule,
                                @JsonProperty("restrictions") @Valid @Nullable PlanRestrictionsDto restrictionsConfig) implements CreatePlanCommand {

    @Override
    public LlmProxyPlanSecurity security() {
        // Validation calls this accessor too: a missing security gives null, which @NotNull refuses.
        return securityConfig == null ? null : securityConfig.toCore();
    }

    @Override
    public @Nullable PlanRestrictions restrictions() {
        // Restrictions are optional: without them the command reports null, and when given they
        // are checked through @Valid and converted here.
        return restrictionsConfig == null ? null : restrictionsConfig.toCore();
    }
}
