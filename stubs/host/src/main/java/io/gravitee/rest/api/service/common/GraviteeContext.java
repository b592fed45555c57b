// Stand-in for the host's type: the per-request organization/environment, set by the host server's filter.
package io.gravitee.rest.api.service.common;

public final class GraviteeContext {

    private static final ThreadLocal<String> CURRENT_ORGANIZATION = new ThreadLocal<>();
    private static final ThreadLocal<String> CURRENT_ENVIRONMENT = new ThreadLocal<>();

    private GraviteeContext() {}

    public static void setCurrentOrganization(String organizationId) {
        CURRENT_ORGANIZATION.set(organizationId);
    }

    public static void setCurrentEnvironment(String environmentId) {
        CURRENT_ENVIRONMENT.set(environmentId);
    }

    public static String getCurrentOrganization() {
        return CURRENT_ORGANIZATION.get();
    }

    public static String getCurrentEnvironment() {
        return CURRENT_ENVIRONMENT.get();
    }

    public static ExecutionContext getExecutionContext() {
        return new ExecutionContext(getCurrentOrganization(), getCurrentEnvironment());
    }

    public static void cleanContext() {
        CURRENT_ORGANIZATION.remove();
        CURRENT_ENVIRONMENT.remove();
    }
}
