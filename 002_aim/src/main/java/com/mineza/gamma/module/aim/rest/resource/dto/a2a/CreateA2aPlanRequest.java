/*
 * Request body for adding a plan to an A2A proxy that also serves as the core create-plan command.
 * The accessor overrides fill in defaults and convert the wire security and restrictions into core
 * types.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRestrictions;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.PlanRestrictionsDto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The JSON names stay validation, commentRequired, security and restrictions while the components
 * are renamed. This leaves those method names free for the overrides below, which return core
 * types or defaults.
 */
public record CreateA2aPlanRequest(
        @NotBlank String name,
        @JsonProperty("security") @NotNull @Valid A2aPlanSecurityDto securityConfig,
        @JsonProperty("validation") @Nullable PlanValidation validationMode,
        @JsonProperty("commentRequired") @Nullable Boolean commentRequiredFlag,
        @Nullable String description,
        @Nullable List<String> characteristics,
        @Nullable String commentMessage,
        @Nullable List<String> excludedGroups,
        @Nullable List<String> tags,
        @Nullable String selectionRule,
        @JsonProperty("restrictions") @Valid @Nullable PlanRestrictionsDto restrictionsConfig
) implements CreateA2aProxyPlanCommand {

    @Override
    public PlanValidation validation() {
        // A missing validation mode defaults to MANUAL.
        return validationMode == null ? PlanValidation.MANUAL : validationMode;
    }

    @Override
    public boolean commentRequired() {
        // Null and false both give false; only an explicit true requires a comment.
        return Boolean.TRUE.equals(commentRequiredFlag);
    }

    @Override
    public A2aProxyPlanSecurity security() {
        // Null comes back only if the @NotNull check was skipped; otherwise the wire record
        // converts itself.
        return securityConfig == null ? null : securityConfig.toCore();
    }

    @Override
    public @Nullable PlanRestrictions restrictions() {
        // Restrictions are optional, and when absent the command carries null.
        return restrictionsConfig == null ? null : restrictionsConfig.toCore();
    }
}
