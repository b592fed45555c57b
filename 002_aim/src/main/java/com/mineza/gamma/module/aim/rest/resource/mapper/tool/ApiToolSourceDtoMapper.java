/*
 * Copies the id, name, description, API version and plan security types of an ApiToolSource field
 * for field into the REST response record, with no transformation.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper.tool;

import com.mineza.gamma.module.aim.core.tool.model.ApiToolSource;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.ApiToolSourceResponse;

public final class ApiToolSourceDtoMapper {

    private ApiToolSourceDtoMapper() {}

    public static ApiToolSourceResponse toDto(ApiToolSource source) {
        return new ApiToolSourceResponse(
                source.id(),
                source.name(),
                source.description(),
                source.apiVersion(),
                source.planSecurityTypes()
        );
    }
}
