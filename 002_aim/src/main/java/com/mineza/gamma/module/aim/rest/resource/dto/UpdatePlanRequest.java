package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.UpdatePlanCommand;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Null;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Edits a plan's mutable fields. {@code restrictions} are chosen at plan creation and are not
 * re-scoped here; the field is accepted only so a client can send it back absent — a non-null
 * value fails validation. */
public record UpdatePlanRequest(
        @NotBlank String name,
        @JsonProperty("security") @NotNull @Valid PlanSecurityDto securityConfig,
        @Nullable String description,
        @Nullable List<String> characteristics,
        @Nullable PlanValidation validation,
        @Nullable Boolean commentRequired,
        @Nullable String commentMessage,
        @Nullable List<String> excludedGroups,
        @Nullable List<String> tags,
        @Nullable String selectionRule,
        @Null(message = "Restrictions are set when a plan is created; edit them in the policy studio.")
        @Nullable JsonNode restrictions
) implements UpdatePlanCommand {

    /**
     * The component is named securityConfig so its accessor does not clash with this method, which
     * must return the core type; the JSON key stays "security".
     */
    @Override
    public LlmProxyPlanSecurity security() {
        // Null only when the record is built without validation, because @NotNull rejects a null
        // security on a validated request.
        return securityConfig == null ? null : securityConfig.toCore();
    }
}
