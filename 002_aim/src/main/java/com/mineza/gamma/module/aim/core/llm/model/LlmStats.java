package com.mineza.gamma.module.aim.core.llm.model;

/**
 * Health and usage snapshot of an LLM proxy.
 */
public record LlmStats(long requests, double cost, double errorRate, long p95LatencyMs) {
    /**
     * All-zero snapshot, shared wherever no usage has been recorded.
     */
    public static final LlmStats EMPTY = new LlmStats(0, 0, 0.0, 0);
}
