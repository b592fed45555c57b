/*
 * JSON enum for the only transport accepted: it is written as "http" and read back only from that
 * exact string.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** The transport the platform speaks to an upstream MCP server: Streamable HTTP. */
public enum AimCatalogMcpServerTransport {
    HTTP;

    @JsonValue
    public String getValue() {
        return "http";
    }

    @JsonCreator
    public static AimCatalogMcpServerTransport fromValue(String value) {
        // The match is exact and case-sensitive, so "HTTP", null or any other string throws
        // IllegalArgumentException.
        if (!"http".equals(value)) {
            throw new IllegalArgumentException("Unexpected transport '" + value + "'");
        }
        return HTTP;
    }
}
