// Stand-in for the host's endpoint connector plugins: every connector id is installed; a shared configuration must be
// a JSON object, and is stored as given.
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.rest.api.model.v4.connector.ConnectorPluginEntity;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.v4.EndpointConnectorPluginService;
import org.springframework.stereotype.Component;

@Component
public class InMemoryEndpointConnectorPluginService implements EndpointConnectorPluginService {

    private final ObjectMapper objectMapper;
    private final java.util.Map<String, String[]> schemas = new java.util.concurrent.ConcurrentHashMap<>();

    public InMemoryEndpointConnectorPluginService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public ConnectorPluginEntity findById(String pluginId) {
        if (pluginId == null || pluginId.isBlank()) {
            throw new InvalidDataException("No endpoint connector plugin named");
        }
        return new ConnectorPluginEntity(pluginId);
    }

    @Override
    public String validateSharedConfiguration(ConnectorPluginEntity plugin, String configuration) {
        try {
            // Only the JSON-object shape is checked here, and the shared configuration schema
            // stored by install is never applied; the host's service also validates the
            // configuration against the connector's shared configuration schema.
            if (configuration == null || !objectMapper.readTree(configuration).isObject()) {
                throw new InvalidDataException("The shared configuration of " + plugin.id() + " must be a JSON object");
            }
            return configuration;
        } catch (JsonProcessingException e) {
            throw new InvalidDataException("The shared configuration of " + plugin.id() + " is not JSON", e);
        }
    }

    @Override
    public String getSchema(String pluginId) {
        return installed(pluginId)[0];
    }

    @Override
    public String getSharedConfigurationSchema(String pluginId) {
        return installed(pluginId)[1];
    }

    /** Installs a connector's schemas (no schema is installed at start). */
    public void install(String pluginId, String schema, String sharedConfigurationSchema) {
        schemas.put(pluginId, new String[] { schema, sharedConfigurationSchema });
    }

    private String[] installed(String pluginId) {
        String[] installed = schemas.get(pluginId);
        if (installed == null) {
            throw new io.gravitee.apim.core.exception.NotFoundDomainException("Endpoint connector plugin " + pluginId + " is not installed", pluginId);
        }
        return installed;
    }
}
