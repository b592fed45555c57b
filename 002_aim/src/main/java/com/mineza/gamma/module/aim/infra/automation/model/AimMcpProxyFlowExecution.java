/*
 * JSON model for how flows are picked: a mode plus a matchRequired flag. Both may be left null.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/** How the flows of the proxy are picked. */
public class AimMcpProxyFlowExecution {

    private ModeEnum mode;
    /**
     * Nullable Boolean with no default.
     */
    private Boolean matchRequired;

    public AimMcpProxyFlowExecution mode(ModeEnum mode) {
        this.mode = mode;
        return this;
    }

    @JsonProperty("mode")
    public ModeEnum getMode() {
        return mode;
    }

    public AimMcpProxyFlowExecution matchRequired(Boolean matchRequired) {
        this.matchRequired = matchRequired;
        return this;
    }

    @JsonProperty("matchRequired")
    public Boolean getMatchRequired() {
        return matchRequired;
    }

    public enum ModeEnum {
        DEFAULT,
        BEST_MATCH;

        @JsonValue
        public String getValue() {
            return name();
        }

        @JsonCreator
        public static ModeEnum fromValue(String value) {
            // valueOf needs the exact constant name, such as BEST_MATCH, and an unknown name
            // throws IllegalArgumentException.
            return valueOf(value);
        }
    }
}
