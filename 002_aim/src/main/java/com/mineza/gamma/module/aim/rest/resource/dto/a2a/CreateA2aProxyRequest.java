/*
 * Request body for creating an A2A proxy together with its initial plans, also serving as the core
 * create command. The canonical constructor normalizes tags, and the overrides convert the
 * optional identity provider to its core command. Each nested Plan does its own defaulting and
 * security conversion.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.core.a2a.model.A2aIdentityProviderCommand;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record CreateA2aProxyRequest(
        @NotBlank String name,
        @Nullable String version,
        @Nullable String description,
        @NotBlank String contextPath,
        @NotBlank String targetUrl,
        @Nullable Map<String, Object> upstreamAuth,
        @NotNull @Valid List<Plan> plans,
        @JsonProperty("identityProvider") @Valid @Nullable A2aIdentityProviderRequest identityProviderConfig,
        @Nullable List<String> tags) implements CreateA2aProxyCommand {

    /**
     * Null tags become an empty list and other lists an unmodifiable copy, so later changes to the
     * caller's list do not reach the command. List.copyOf throws on a null element.
     */
    public CreateA2aProxyRequest {
        tags = tags == null ? List.of() : List.copyOf(tags);
    }

    @Override
    public @Nullable A2aIdentityProviderCommand identityProvider() {
        return identityProviderConfig == null ? null : identityProviderConfig.toCore();
    }

    @Override
    public @Nullable String apiId() {
        // The command's API id is always null for this request.
        return null;
    }

    @Override
    public boolean start() {
        // Always true, so every proxy created through this request is asked to start.
        return true;
    }

    /** A plan created together with the proxy. */
    public record Plan(
            String name,
            @JsonProperty("security") @NotNull @Valid A2aPlanSecurityDto securityConfig,
            @JsonProperty("validation") @Nullable PlanValidation validationMode,
            @JsonProperty("commentRequired") @Nullable Boolean commentRequiredFlag) implements CreateA2aProxyPlanCommand {

        @Override
        public A2aProxyPlanSecurity security() {
            return securityConfig == null ? null : securityConfig.toCore();
        }

        /**
         * Plans use the same defaults as CreateA2aPlanRequest: MANUAL validation, and no required
         * comment unless true is sent.
         */
        @Override
        public PlanValidation validation() {
            return validationMode == null ? PlanValidation.MANUAL : validationMode;
        }

        @Override
        public boolean commentRequired() {
            return Boolean.TRUE.equals(commentRequiredFlag);
        }
    }
}
