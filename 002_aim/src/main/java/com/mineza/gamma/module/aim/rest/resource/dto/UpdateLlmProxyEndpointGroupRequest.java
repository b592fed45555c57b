/*
 * Update request for an endpoint group's name and shared configuration, which toCommand turns into
 * the core command.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.model.UpdateLlmProxyEndpointGroupCommand;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Body of an LLM-proxy endpoint group update. */
public record UpdateLlmProxyEndpointGroupRequest(
        @NotBlank String name,
        @Nullable Map<String, Object> sharedConfiguration
) {

    public UpdateLlmProxyEndpointGroupCommand toCommand() {
        // The sharedConfiguration map may be null and is handed to the command unchanged.
        return new UpdateLlmProxyEndpointGroupCommand(name, sharedConfiguration);
    }
}
