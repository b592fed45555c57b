// Stand-in for the host's type: the roles the platform defines itself.
package io.gravitee.rest.api.model.permissions;

public enum SystemRole {
    ADMIN,
    PRIMARY_OWNER,
}
