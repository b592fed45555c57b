/*
 * The request body is itself the providers-update command, and it maps its DTOs to core providers
 * when asked.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.UpdateLlmProxyProvidersCommand;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

public record UpdateLlmProvidersRequest(
        @JsonProperty("providers") @NotEmpty List<@Valid LlmProviderDto> providerDtos
) implements UpdateLlmProxyProvidersCommand {

    @Override
    public List<LlmProvider> providers() {
        // Converts on every call and returns a new list each time, while @JsonProperty keeps the
        // JSON name as providers.
        return providerDtos.stream().map(LlmProviderDto::toCore).toList();
    }
}
