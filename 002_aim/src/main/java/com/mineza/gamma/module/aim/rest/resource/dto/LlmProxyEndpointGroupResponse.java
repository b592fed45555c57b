/*
 * Copies an endpoint group for responses: its name, its shared configuration map, and each
 * endpoint's name and shared configuration, keeping the endpoint order.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroup;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record LlmProxyEndpointGroupResponse(String name, @Nullable Map<String, Object> sharedConfiguration,
        List<LlmProxyEndpointGroupResponse.Endpoint> endpoints) {

    public record Endpoint(String name, @Nullable Map<String, Object> sharedConfiguration) {
    }

    /**
     * The configuration maps are passed on as the same objects rather than copied, and toList
     * gives an unmodifiable endpoint list.
     */
    public static LlmProxyEndpointGroupResponse from(LlmProxyEndpointGroup group) {
        return new LlmProxyEndpointGroupResponse(
                group.name(),
                group.sharedConfiguration(),
                group.endpoints().stream()
                        .map(endpoint -> new Endpoint(endpoint.name(), endpoint.sharedConfiguration()))
                        .toList());
    }
}
