// Stand-in for the host's type: starts and stops APIs.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ApiStateService {
    void start(ExecutionContext executionContext, String apiId, String userId);

    void stop(ExecutionContext executionContext, String apiId, String userId);
}
