package com.mineza.gamma.authorization.api;

/** Who runs a call: a signed-in user of an organization and environment, or the system (scheduled work). */
public record AuthzCallerContext(String organizationId, String environmentId, String userId) {

    /** The user id that marks system calls, so {@code ofUser(org, env, SYSTEM_USER)} is still a system caller. */
    public static final String SYSTEM_USER = "system";

    public static AuthzCallerContext ofUser(String organizationId, String environmentId, String userId) {
        return new AuthzCallerContext(organizationId, environmentId, userId);
    }

    public static AuthzCallerContext system(String environmentId) {
        return new AuthzCallerContext(null, environmentId, SYSTEM_USER);
    }

    public boolean isSystem() {
        return SYSTEM_USER.equals(userId);
    }
}
