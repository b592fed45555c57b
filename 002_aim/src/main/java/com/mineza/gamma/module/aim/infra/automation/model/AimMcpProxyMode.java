/*
 * Whether a spec describes a PROXY or a STUDIO, mapped to and from JSON by exact constant name
 * only.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum AimMcpProxyMode {
    PROXY,
    STUDIO;

    @JsonValue
    public String getValue() {
        return name();
    }

    @JsonCreator
    public static AimMcpProxyMode fromValue(String value) {
        return valueOf(value);
    }
}
