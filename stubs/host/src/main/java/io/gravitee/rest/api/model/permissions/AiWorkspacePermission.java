// Stand-in for the host's type: the permissions a role may hold on an AI workspace.
package io.gravitee.rest.api.model.permissions;

public enum AiWorkspacePermission {
    DEFINITION,
    PLAN,
    USER;

    public String getName() {
        return name();
    }
}
