/*
 * Catalog of provider services and connection types, each paired with the auth profile strategies
 * it accepts.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record ProviderServicesResponse(
    List<ProviderServiceResponse> services,
    List<ConnectionTypeResponse> connectionTypes) {

    /**
     * acceptedStrategiesByPublisher is omitted from the JSON when null. When present, it maps a
     * publisher key to that publisher's strategies.
     */
    public record ConnectionTypeResponse(
        String type,
        List<AuthProfileStrategy> acceptedStrategies,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable Map<String, List<AuthProfileStrategy>> acceptedStrategiesByPublisher) {
    }
}
