// Stand-in for the host's type: the permissions a role may hold on a Kafka explorer connection.
package io.gravitee.rest.api.model.permissions;

public enum ExplorerPermission {
    CONFIGURATION,
    MEMBER;

    public String getName() {
        return name();
    }
}
