/*
 * Binds the JSON body for creating an LLM proxy and serves directly as the core create command.
 * The JSON names "providers", "entrypointConfig", "deploy" and "security" fill DTO fields, and the
 * command accessors turn those into core models when they are called. Each plan is likewise its
 * own plan command. Validation requires a non-null entry point config, at least one plan and, for
 * each plan, a validation mode and a security block.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyPlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record CreateLlmProxyRequest(
                                    String name,
                                    String version,
                                    @Nullable String description,
                                    LlmType type,
                                    @JsonProperty("providers") List<@Valid LlmProviderDto> providerDtos,
                                    @JsonProperty("entrypointConfig") @NotNull @Valid LlmEntrypointConfigDto entrypointConfigDto,
                                    @NotEmpty List<Plan> plans,
                                    @JsonProperty("deploy") @Nullable Boolean deployFlag,
                                    @Nullable List<String> tags) implements CreateLlmProxyCommand {

    /**
     * Absent tags become an empty list, and given tags are copied into an unmodifiable list, so
     * later changes to the caller's list do not reach the command; a tag list holding a null
     * element makes List.copyOf throw.
     */
    public CreateLlmProxyRequest {
        tags = tags == null ? List.of() : List.copyOf(tags);
    }

    @Override
    public List<LlmProvider> providers() {
        // A new list of core providers is built on every call. A missing list gives null, which
        // @NotEmpty refuses.
        return providerDtos == null ? null : providerDtos.stream().map(LlmProviderDto::toCore).toList();
    }

    @Override
    public LlmEntrypointConfig entrypointConfig() {
        // A missing config gives null, which @NotNull refuses.
        return entrypointConfigDto == null ? null : entrypointConfigDto.toCore();
    }

    @Override
    public boolean deploy() {
        // Deploying is the default: a missing flag or true deploys, and only an explicit false
        // skips it.
        return deployFlag == null || deployFlag;
    }

    /**
     * One plan in the request; its security accessor converts the DTO in the same way as the
     * proxy-level accessors.
     */
    public record Plan(
                       String name,
                       @NotNull PlanValidation validation,
                       boolean commentRequired,
                       @JsonProperty("security") @NotNull @Valid PlanSecurityDto securityConfig) implements CreateLlmProxyPlanCommand {

        @Override
        public LlmProxyPlanSecurity security() {
            // A missing security object gives null, which @NotNull refuses.
            return securityConfig == null ? null : securityConfig.toCore();
        }
    }
}
