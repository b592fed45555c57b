/*
 * Plan security of the API key kind, a subtype of AimMcpProxyPlanSecurity. It records where the
 * key is read from, which header carries it, and whether it is passed on.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import jakarta.validation.constraints.NotNull;

public class AimMcpProxyApiKeyPlanSecurity extends AimMcpProxyPlanSecurity {

    /**
     * Defaults to HEADER and must not be null under bean validation.
     */
    @NotNull private SourceEnum source = SourceEnum.HEADER;
    private String apiKeyHeader;
    /**
     * Nullable Boolean, so it may be left unset.
     */
    private Boolean propagateApiKey;

    @Override
    public String getType() {
        return "API_KEY";
    }

    public AimMcpProxyApiKeyPlanSecurity source(SourceEnum source) {
        this.source = source;
        return this;
    }

    @JsonProperty("source")
    public SourceEnum getSource() {
        return source;
    }

    public AimMcpProxyApiKeyPlanSecurity apiKeyHeader(String apiKeyHeader) {
        this.apiKeyHeader = apiKeyHeader;
        return this;
    }

    @JsonProperty("apiKeyHeader")
    public String getApiKeyHeader() {
        return apiKeyHeader;
    }

    public AimMcpProxyApiKeyPlanSecurity propagateApiKey(Boolean propagateApiKey) {
        this.propagateApiKey = propagateApiKey;
        return this;
    }

    @JsonProperty("propagateApiKey")
    public Boolean getPropagateApiKey() {
        return propagateApiKey;
    }

    public enum SourceEnum {
        HEADER,
        BEARER,
        QUERY_PARAMETER;

        @JsonValue
        public String getValue() {
            return name();
        }

        @JsonCreator
        public static SourceEnum fromValue(String value) {
            // valueOf needs the exact constant name, so "header" or an unknown value throws
            // IllegalArgumentException.
            return valueOf(value);
        }
    }
}
