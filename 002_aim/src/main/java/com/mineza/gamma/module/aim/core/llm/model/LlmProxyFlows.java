package com.mineza.gamma.module.aim.core.llm.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A view of the LLM proxy's flows block. {@code flows} / {@code flowExecution}
 * are held as raw JSON; {@code resources} lists the referenced resources.
 */
public record LlmProxyFlows(
    String apiType,
    @Nullable JsonNode flows,
    @Nullable JsonNode flowExecution,
    List<ResourceRef> resources
) {

    /** A flow resource, by name and type. */
    public record ResourceRef(String name, String type) {

    }
}
