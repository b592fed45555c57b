// Stand-in for the host's type: the CRUD actions a permission grants.
package io.gravitee.rest.api.model.permissions;

public enum RolePermissionAction {
    CREATE,
    READ,
    UPDATE,
    DELETE,
}
