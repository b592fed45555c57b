/*
 * Describes one provider service with the auth profile strategies it accepts, both overall and per
 * connection type in combinations.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * connectionType is always written, even when null, which overrides any NON_NULL default.
 */
public record ProviderServiceResponse(
    String id,
    @JsonInclude(JsonInclude.Include.ALWAYS) @Nullable String connectionType,
    List<AuthProfileStrategy> acceptedStrategies,
    List<CombinationResponse> combinations) {

    public record CombinationResponse(
        String connectionType,
        List<AuthProfileStrategy> acceptedStrategies) {
    }
}
