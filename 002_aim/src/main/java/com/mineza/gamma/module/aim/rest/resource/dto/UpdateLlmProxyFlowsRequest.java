/*
 * Flows update that is itself the core command. It carries optional common flows and flow
 * execution, plus per-plan flows keyed by planId, and each of these may be null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.llm.model.UpdateLlmProxyFlowsCommand;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Body of an LLM-proxy flows update. */
public record UpdateLlmProxyFlowsRequest(
        @Nullable JsonNode commonFlows,
        @Nullable JsonNode flowExecution,
        @Nullable List<PlanFlowsUpdateDto> plans
) implements UpdateLlmProxyFlowsCommand {

    /**
     * The planId must not be blank, while flows may be null.
     */
    public record PlanFlowsUpdateDto(
            @NotBlank String planId,
            @Nullable JsonNode flows
    ) implements UpdateLlmProxyFlowsCommand.PlanFlowsUpdate {}
}
