/*
 * Finds the HTTP address an existing APIM API is exposed at, to serve as the backend for its
 * API-sourced tools. resolveHttpTarget first checks through ApimApisInEnvironment that the API
 * belongs to the environment, and only then runs the exposed-entrypoints use case and picks an
 * http or https value. Each path that finds nothing logs a warning and returns an empty Optional
 * rather than throwing.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApiEntrypointLookupPort;
import com.mineza.gamma.module.aim.infra.service_provider.ApimApisInEnvironment;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.model.ExposedEntrypoint;
import io.gravitee.apim.core.api.use_case.GetExposedEntrypointsUseCase;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Resolves an existing APIM API's exposed HTTP entrypoint via the APIM use case
 * {@link GetExposedEntrypointsUseCase}. Returns the first http(s) entrypoint value, or empty when the
 * API is not in the environment or has none.
 */
@Component
@AllArgsConstructor
public class ApiEntrypointLookupServiceProvider implements ApiEntrypointLookupPort {

    private static final Logger log = NodeLoggerFactory.getLogger(ApiEntrypointLookupServiceProvider.class);

    private final GetExposedEntrypointsUseCase getExposedEntrypointsUseCase;
    private final ApiCrudService apiCrudService;

    @Override
    public Optional<String> resolveHttpTarget(String organizationId, String environmentId, String apiId) {
        // The API must belong to the given environment.
        if (ApimApisInEnvironment.find(apiCrudService, environmentId, apiId).isEmpty()) {
            // Returning here means the entrypoint use case is never called for an API outside the
            // environment.
            log.warn(
                "API {} is not in environment {}; its API-sourced tools will not get an mcp-http backend",
                apiId,
                environmentId
            );
            return Optional.empty();
        }
        GetExposedEntrypointsUseCase.Output out = getExposedEntrypointsUseCase.execute(
            new GetExposedEntrypointsUseCase.Input(organizationId, environmentId, apiId)
        );
        Optional<String> target = out
            .exposedEntrypoints()
            .stream()
            .map(ExposedEntrypoint::value)
            .filter(value -> value != null && (value.startsWith("http://") || value.startsWith("https://")))
            .findFirst();
        // An empty result is still returned normally; the warning is the only trace of the missing
        // entrypoint.
        if (target.isEmpty()) {
            log.warn(
                "API {} (env {}) exposes no HTTP entrypoint; its API-sourced tools will not get an mcp-http backend",
                apiId,
                environmentId
            );
        }
        return target;
    }
}
