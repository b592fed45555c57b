// Stand-in for the host's type: an installed connector plugin.
package io.gravitee.rest.api.model.v4.connector;

public record ConnectorPluginEntity(String id) {
    public String getId() {
        return id;
    }
}
