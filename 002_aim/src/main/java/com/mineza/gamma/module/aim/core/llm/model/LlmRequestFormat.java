/*
 * Enumerates the request formats a provider can speak, each paired with a string value used to
 * look it up.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import java.util.Arrays;

public enum LlmRequestFormat {
    OPEN_AI("OPEN_AI"),
    OPEN_AI_COMPATIBLE("OPEN_AI_COMPATIBLE"),
    GEMINI("GEMINI"),
    ANTHROPIC("ANTHROPIC"),
    BEDROCK("BEDROCK"),
    VERTEX_AI("VERTEX_AI"),
    ;

    private final String value;

    LlmRequestFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans every constant for an exact, case-sensitive match, so "open_ai" or null throws
     * IllegalArgumentException.
     */
    public static LlmRequestFormat fromValue(String value) {
        return Arrays.stream(LlmRequestFormat.values())
            .filter(v -> v.value.equals(value))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown LlmRequestFormat: " + value));
    }
}
