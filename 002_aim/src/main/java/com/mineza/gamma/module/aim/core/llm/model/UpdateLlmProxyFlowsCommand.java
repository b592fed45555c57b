package com.mineza.gamma.module.aim.core.llm.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Command payload for updating the flows of an LLM proxy. Flows are carried as raw JSON.
 */
public interface UpdateLlmProxyFlowsCommand {

    /**
     * Common flows. Pass-through JSON.
     */
    @Nullable
    JsonNode commonFlows();

    /**
     * Flow execution settings. Pass-through JSON.
     */
    @Nullable
    JsonNode flowExecution();

    /**
     * Per-plan flows, keyed by planId.
     */
    @Nullable
    List<? extends PlanFlowsUpdate> plans();

    /**
     * One plan's flows.
     */
    interface PlanFlowsUpdate {
        /**
         * Under the package's null-marking the plan id is non-null, while plans() as a whole and
         * each entry's flows may be null.
         */
        String planId();

        @Nullable
        JsonNode flows();
    }
}
