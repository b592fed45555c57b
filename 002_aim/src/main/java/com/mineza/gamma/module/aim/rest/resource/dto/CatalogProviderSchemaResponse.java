/*
 * Wraps a catalog provider schema for responses; both strings are written into the JSON output as
 * they are, without quotes, so each must already hold valid JSON.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.mineza.gamma.module.aim.core.llm.model.CatalogProviderSchema;

public record CatalogProviderSchemaResponse(
                                            @JsonRawValue String provider,
                                            @JsonRawValue String modelOverride) {

    public static CatalogProviderSchemaResponse from(CatalogProviderSchema schema) {
        return new CatalogProviderSchemaResponse(schema.provider(), schema.modelOverride());
    }
}
