package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.ApiRepository;
import io.gravitee.repository.management.api.EnvironmentRepository;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves the APIM execution context of an api from its environment, through the gateway's own repositories.
 */
@Component
@RequiredArgsConstructor
public class ApiExecutionContextResolver {

    private final ApiRepository apiRepository;
    private final EnvironmentRepository environmentRepository;

    /** Empty when the api or its environment is unknown. */
    public Optional<ExecutionContext> resolve(String apiId) {
        try {
            var api = apiRepository.findById(apiId);
            if (api.isEmpty()) {
                return Optional.empty();
            }
            // An api whose environment is not found also yields an empty result, not an error.
            var environment = environmentRepository.findById(api.get().getEnvironmentId());
            return environment.map(ExecutionContext::new);
        } catch (TechnicalException e) {
            // TechnicalException is checked. It is rethrown unchecked with the api id, so callers
            // need not declare it.
            throw new IllegalStateException("Failed to resolve the execution context for api " + apiId, e);
        }
    }
}
