// Stand-in for the host's type: the permissions the modules check, each with its scope.
package io.gravitee.rest.api.model.permissions;

/**
 * Only the permissions these modules check are listed here, each with its scope; the host enum
 * defines many more, such as those for applications and documentation.
 */
public enum RolePermission {
    ORGANIZATION_USERS(RoleScope.ORGANIZATION),
    ENVIRONMENT_API(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AI_CATALOG(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AI_WORKSPACE(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AGENT_IDENTITY(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AUTHORIZATION(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AUTHZ_ENTITIES(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AUTHZ_PDP(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AUTHZ_POLICIES(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AUTHZ_SCHEMA(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AUTHZ_SCIM_CONNECTION(RoleScope.ENVIRONMENT),
    ENVIRONMENT_AUTHZ_SCIM_SYNC(RoleScope.ENVIRONMENT),
    ENVIRONMENT_EXPLORER(RoleScope.ENVIRONMENT),
    API_ANALYTICS(RoleScope.API),
    API_AUDIT(RoleScope.API),
    API_DEFINITION(RoleScope.API),
    API_GATEWAY_DEFINITION(RoleScope.API),
    API_MEMBER(RoleScope.API),
    API_MESSAGE(RoleScope.API),
    API_METADATA(RoleScope.API),
    API_NOTIFICATION(RoleScope.API),
    API_PLAN(RoleScope.API),
    API_RESPONSE_TEMPLATES(RoleScope.API),
    API_SUBSCRIPTION(RoleScope.API),
    APPLICATION_SUBSCRIPTION(RoleScope.APPLICATION),
    AI_WORKSPACE_DEFINITION(RoleScope.API),
    AI_WORKSPACE_PLAN(RoleScope.API),
    AI_WORKSPACE_USER(RoleScope.API),
    CLUSTER_DEFINITION(RoleScope.ENVIRONMENT),
    EXPLORER_CONFIGURATION(RoleScope.EXPLORER),
    EXPLORER_MEMBER(RoleScope.EXPLORER);

    private final RoleScope scope;

    RolePermission(RoleScope scope) {
        this.scope = scope;
    }

    public RoleScope getScope() {
        return scope;
    }
}
