/*
 * Resolves the HTTP backend URL of an API for workflows. It loads the API and checks that it
 * belongs to the requested environment, then reads the endpoint target from the V4 HTTP definition
 * or, for any other definition version, from the V2 proxy groups. A missing API, a wrong
 * environment or a missing or non-HTTP target is logged as a warning and returned as an empty
 * Optional rather than thrown.
 */
package com.mineza.gamma.module.aim.infra.service_provider.workflow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.ApiHttpBackendLookupPort;
import com.mineza.gamma.module.aim.infra.adapter.shared.V4HttpApiDefinitionAdapter;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.exception.ApiNotFoundException;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.Endpoint;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ApimApiHttpBackendLookupProvider implements ApiHttpBackendLookupPort {

    private static final Logger log = NodeLoggerFactory.getLogger(ApimApiHttpBackendLookupProvider.class);

    private final ApiCrudService apiCrudService;
    private final ObjectMapper objectMapper;

    @Override
    public Optional<String> resolveHttpBackendTarget(String environmentId, String apiId) {
        final Api api;
        try {
            api = apiCrudService.get(apiId);
        } catch (ApiNotFoundException e) {
            log.warn("API {} not found; cannot resolve workflow HTTP backend", apiId);
            return Optional.empty();
        }
        // An API from another environment yields empty, the same as a missing one.
        if (!environmentId.equals(api.getEnvironmentId())) {
            log.warn("API {} is not in environment {}; skipping backend lookup", apiId, environmentId);
            return Optional.empty();
        }
        Optional<String> target = extractTarget(api).filter(t -> t.startsWith("http://") || t.startsWith("https://"));
        if (target.isEmpty()) {
            log.warn("API {} (env {}) has no HTTP backend target; workflow source cannot be resolved", apiId, environmentId);
        }
        return target;
    }

    private Optional<String> extractTarget(Api api) {
        // Only V4 is read through the V4 HTTP definition; every other definition version falls
        // through to the V2 proxy definition.
        if (api.getDefinitionVersion() == DefinitionVersion.V4) {
            String v4Target = V4HttpApiDefinitionAdapter.extractEndpointConfigurationField(
                api.getApiDefinitionHttpV4(),
                "target",
                objectMapper
            );
            // A null or blank V4 target becomes empty here, before the scheme check is applied.
            return Optional.ofNullable(v4Target).filter(t -> !t.isBlank());
        }
        return extractV2Target(api.getApiDefinition());
    }

    private static Optional<String> extractV2Target(io.gravitee.definition.model.Api definition) {
        // A missing definition, proxy or group list means there is no target.
        if (definition == null || definition.getProxy() == null || definition.getProxy().getGroups() == null) {
            return Optional.empty();
        }
        return definition.getProxy().getGroups().stream()
            .flatMap(g -> g.getEndpoints() == null ? Stream.empty() : g.getEndpoints().stream())
            .map(Endpoint::getTarget)
            .filter(t -> t != null && !t.isBlank())
            .findFirst();
    }
}
