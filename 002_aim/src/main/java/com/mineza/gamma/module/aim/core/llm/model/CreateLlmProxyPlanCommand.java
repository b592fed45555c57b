package com.mineza.gamma.module.aim.core.llm.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Creates an {@link LlmProxyPlan} under an LLM proxy.
 */
public interface CreateLlmProxyPlanCommand extends CreatePlanCommand {
    /**
     * These defaults are null, not empty values, so consumers must handle null description and
     * characteristics.
     */
    @Override
    default @Nullable String description() {
        return null;
    }

    @Override
    default @Nullable List<String> characteristics() {
        return null;
    }
}
