// Stand-in for the host's type: the scope a role applies to.
package io.gravitee.rest.api.model.permissions;

public enum RoleScope {
    ORGANIZATION,
    ENVIRONMENT,
    API,
    API_PRODUCT,
    APPLICATION,
    EXPLORER,
}
