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
            if (configuration == null || !objectMapper.readTree(configuration).isObject()) {
                throw new InvalidDataException("The shared configuration of " + plugin.id() + " must be a JSON object");
            }
            return configuration;
        } catch (JsonProcessingException e) {
            throw new InvalidDataException("The shared configuration of " + plugin.id() + " is not JSON", e);
        }
    }
}
