// Stand-in for the host's gateway entrypoints: the addresses registered for each API, kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.domain_service.ApiExposedEntrypointDomainService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.ExposedEntrypoint;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiExposedEntrypointDomainService implements ApiExposedEntrypointDomainService {

    private final Map<String, List<String>> entrypoints = new ConcurrentHashMap<>();

    /** Registers the addresses (host:port) the gateway exposes for the API. */
    public void expose(String apiId, List<String> addresses) {
        entrypoints.put(apiId, List.copyOf(addresses));
    }

    @Override
    public List<ExposedEntrypoint> get(String organizationId, String environmentId, Api api) {
        // The organization and environment are not read; only what expose registered is returned,
        // whereas the real service derives entrypoints from the API's listeners.
        return entrypoints.getOrDefault(api.getId(), List.of()).stream().map(ExposedEntrypoint::new).toList();
    }
}
