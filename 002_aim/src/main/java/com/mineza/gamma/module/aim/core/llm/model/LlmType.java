/*
 * Converts the two proxy kinds to their lowercase strings and back.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import java.util.Arrays;

/**
 * Kind of LLM proxy.
 */
public enum LlmType {
    UNIVERSAL("universal"),
    NATIVE("native");

    private final String value;

    LlmType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only "universal" and "native" resolve; anything else, including null or differently cased
     * text, throws IllegalArgumentException.
     */
    public static LlmType fromValue(String value) {
        return Arrays.stream(LlmType.values())
            .filter(v -> v.value.equals(value))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown LlmType: " + value));
    }
}
