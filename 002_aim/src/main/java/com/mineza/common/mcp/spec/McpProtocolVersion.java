/*
 * Wraps an MCP protocol version string and accepts only four digits, a dash, two digits, a dash
 * and two digits. Because every part has a fixed width and zero padding, plain string comparison
 * orders versions by date; for example 2025-03-26 sorts before 2025-06-18 at the month digits.
 */
package com.mineza.common.mcp.spec;

import java.util.regex.Pattern;

/** A dated MCP protocol version (for example {@code 2025-06-18}); versions order by date. */
public record McpProtocolVersion(String value) implements Comparable<McpProtocolVersion> {
    /**
     * Only the digit shape is checked, so an impossible date such as 2025-13-99 is still accepted.
     */
    private static final Pattern DATED = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    public static final McpProtocolVersion V_2024_11_05 = new McpProtocolVersion("2024-11-05");
    public static final McpProtocolVersion V_2025_03_26 = new McpProtocolVersion("2025-03-26");
    public static final McpProtocolVersion V_2025_06_18 = new McpProtocolVersion("2025-06-18");
    public static final McpProtocolVersion V_2025_11_25 = new McpProtocolVersion("2025-11-25");
    public static final McpProtocolVersion V_2026_07_28 = new McpProtocolVersion("2026-07-28");

    public McpProtocolVersion {
        if (value == null || !DATED.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid MCP protocol version: " + value);
        }
    }

    /**
     * Surrounding whitespace is trimmed first; null is passed on as is, so the constructor rejects
     * it.
     */
    public static McpProtocolVersion of(String value) {
        return new McpProtocolVersion(value == null ? null : value.trim());
    }

    @Override
    public int compareTo(McpProtocolVersion other) {
        return value.compareTo(other.value);
    }
}
