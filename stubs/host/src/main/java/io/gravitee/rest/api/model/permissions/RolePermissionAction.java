// Stand-in for the host's type: the CRUD actions a permission grants.
package io.gravitee.rest.api.model.permissions;

public enum RolePermissionAction {
    CREATE('C'),
    READ('R'),
    UPDATE('U'),
    DELETE('D');

    private final char id;

    RolePermissionAction(char id) {
        this.id = id;
    }

    public char getId() {
        return id;
    }
}
