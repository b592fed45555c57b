/*
 * Names the routing criteria an LLM proxy can use: cost, random or latency.
 */
package com.mineza.gamma.module.aim.core.llm.model;

public enum LlmRouting {
    COST,
    RANDOM,
    LATENCY
}
