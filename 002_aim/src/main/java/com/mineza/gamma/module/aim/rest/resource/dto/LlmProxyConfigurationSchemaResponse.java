/*
 * Wraps the proxy configuration schema for responses; the provider, entry point and shared
 * configuration strings are written into the JSON output raw and unquoted, so each must already be
 * valid JSON.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyConfigurationSchema;

public record LlmProxyConfigurationSchemaResponse(
                                                  @JsonRawValue String provider,
                                                  @JsonRawValue String entrypoint,
                                                  @JsonRawValue String sharedConfiguration) {

    public static LlmProxyConfigurationSchemaResponse from(LlmProxyConfigurationSchema schema) {
        return new LlmProxyConfigurationSchemaResponse(schema.provider(), schema.entrypoint(), schema.sharedConfiguration());
    }
}
