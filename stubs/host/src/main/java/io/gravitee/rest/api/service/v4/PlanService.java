// Stand-in for the host's type: publishes plans.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.service.common.ExecutionContext;

public interface PlanService {
    void publish(ExecutionContext executionContext, String planId);

    void delete(ExecutionContext executionContext, String planId);
}
