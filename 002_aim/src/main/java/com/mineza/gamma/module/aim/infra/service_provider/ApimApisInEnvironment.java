/*
 * Loads an API by id through ApiCrudService and returns it only when its environment id equals the
 * given one. A not-found lookup and an API from another environment both yield an empty Optional.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.exception.ApiNotFoundException;
import io.gravitee.apim.core.api.model.Api;

import java.util.Optional;

/**
 * Applies the "exists and belongs to this environment" rule to APIs resolved by id.
 */
public final class ApimApisInEnvironment {

    private ApimApisInEnvironment() {}

    public static Optional<Api> find(ApiCrudService apiCrudService, String environmentId, String apiId) {
        final Api api;
        try {
            api = apiCrudService.get(apiId);
        } catch (ApiNotFoundException e) {
            return Optional.empty();
        }
        // environmentId is the receiver of equals, so it must be non-null.
        return environmentId.equals(api.getEnvironmentId()) ? Optional.of(api) : Optional.empty();
    }
}
