/*
 * Builds the flow-configuration response from core flows. It copies apiType, flows and
 * flowExecution as they are, and reduces each resource to its name and type.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyFlows;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Flow configuration of an LLM-proxy API. */
public record LlmProxyFlowsResponse(String apiType, @Nullable JsonNode flows, @Nullable JsonNode flowExecution, List<ResourceRef> resources) {

    public record ResourceRef(String name, String type) {}

    public static LlmProxyFlowsResponse from(LlmProxyFlows flows) {
        // Keeps resources in source order, and toList yields an unmodifiable list.
        List<ResourceRef> resources = flows.resources().stream().map(r -> new ResourceRef(r.name(), r.type())).toList();
        return new LlmProxyFlowsResponse(flows.apiType(), flows.flows(), flows.flowExecution(), resources);
    }
}
