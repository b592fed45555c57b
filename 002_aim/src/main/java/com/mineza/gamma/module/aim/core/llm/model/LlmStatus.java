/*
 * Runtime states of an LLM proxy, each tied to a lowercase string that fromValue accepts.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import java.util.Arrays;

public enum LlmStatus {
    RUNNING("running"),
    STOPPED("stopped"),
    DEGRADED("degraded"),;

    private final String value;

    LlmStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact, so "RUNNING" or null throws IllegalArgumentException instead of mapping
     * to a constant.
     */
    public static LlmStatus fromValue(String value) {
        return Arrays.stream(LlmStatus.values())
            .filter(v -> v.value.equals(value))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown LlmStatus: " + value));
    }
}
