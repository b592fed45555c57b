// Stand-in for the host's type: the organization and environment a call runs in.
package io.gravitee.rest.api.service.common;

import java.util.Objects;

public class ExecutionContext {

    private final String organizationId;
    private final String environmentId;

    public ExecutionContext(String organizationId, String environmentId) {
        this.organizationId = organizationId;
        this.environmentId = environmentId;
    }

    public ExecutionContext(io.gravitee.repository.management.model.Environment environment) {
        this(environment.getOrganizationId(), environment.getId());
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public boolean hasEnvironmentId() {
        return environmentId != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExecutionContext other
            && Objects.equals(organizationId, other.organizationId)
            && Objects.equals(environmentId, other.environmentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(organizationId, environmentId);
    }
}
