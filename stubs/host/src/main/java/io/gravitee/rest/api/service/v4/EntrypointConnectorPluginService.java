// Stand-in for the host's type: the entrypoint connector plugins.
package io.gravitee.rest.api.service.v4;

public interface EntrypointConnectorPluginService {
    /** The JSON schema of the connector's configuration. */
    String getSchema(String pluginId);
}
