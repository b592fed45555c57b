// Stand-in for the host's type: the endpoint connector plugins and their configuration checks.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.model.v4.connector.ConnectorPluginEntity;

public interface EndpointConnectorPluginService {
    ConnectorPluginEntity findById(String pluginId);

    /** @return the configuration as stored, or throws InvalidDataException when it is not valid */
    String validateSharedConfiguration(ConnectorPluginEntity plugin, String configuration);

    /** The JSON schema of the connector's configuration. */
    String getSchema(String pluginId);

    /** The JSON schema of the connector's shared (endpoint group) configuration. */
    String getSharedConfigurationSchema(String pluginId);
}
