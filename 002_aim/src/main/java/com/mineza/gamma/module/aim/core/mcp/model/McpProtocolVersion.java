/*
 * Maps each supported MCP protocol version constant to its date string, and fromValue maps a
 * string back to its constant.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.Arrays;

public enum McpProtocolVersion {
    V_2024_11_05("2024-11-05"),
    V_2025_03_26("2025-03-26"),
    V_2025_11_25("2025-11-25");

    private final String value;

    McpProtocolVersion(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case sensitive. An unknown string, or null, matches no constant and
     * throws IllegalArgumentException.
     */
    public static McpProtocolVersion fromValue(String value) {
        return Arrays.stream(values())
                .filter(v -> v.value.equals(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown protocol version: " + value));
    }
}
