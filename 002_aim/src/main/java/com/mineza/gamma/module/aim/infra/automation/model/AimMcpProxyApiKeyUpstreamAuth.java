/*
 * Upstream auth of the API key kind: a required header name and the key to send in it.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import jakarta.validation.constraints.NotBlank;

public class AimMcpProxyApiKeyUpstreamAuth extends AimMcpProxyUpstreamAuth {

    /**
     * Must not be blank under bean validation, while the key itself is not constrained.
     */
    @NotBlank private String apiKeyHeader;
    private String apiKey;

    @Override
    public String getType() {
        return "API_KEY";
    }

    public AimMcpProxyApiKeyUpstreamAuth apiKeyHeader(String apiKeyHeader) {
        this.apiKeyHeader = apiKeyHeader;
        return this;
    }

    @JsonProperty("apiKeyHeader")
    public String getApiKeyHeader() {
        return apiKeyHeader;
    }

    public AimMcpProxyApiKeyUpstreamAuth apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    @JsonProperty("apiKey")
    public String getApiKey() {
        return apiKey;
    }
}
