/*
 * Four states, from STAGING to CLOSED, for an LLM plan.
 */
package com.mineza.gamma.module.aim.core.llm.model;

/**
 * Plan lifecycle status.
 */
public enum LlmPlanStatus {

    STAGING,
    PUBLISHED,
    DEPRECATED,
    CLOSED
}
