// Stand-in for the host's entrypoint connector plugins: the schemas of the installed connectors, in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.rest.api.service.v4.EntrypointConnectorPluginService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

/** No connector is installed at start; {@link #install} adds one. */
@Component
public class InMemoryEntrypointConnectorPluginService implements EntrypointConnectorPluginService {

    private final Map<String, String> schemas = new ConcurrentHashMap<>();

    @Override
    public String getSchema(String pluginId) {
        String schema = schemas.get(pluginId);
        if (schema == null) {
            throw new NotFoundDomainException("Entrypoint connector plugin " + pluginId + " is not installed", pluginId);
        }
        return schema;
    }

    public void install(String pluginId, String schema) {
        schemas.put(pluginId, schema);
    }
}
