// Stand-in for the host's type: starts and stops APIs.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ApiStateService {
    io.gravitee.rest.api.model.v4.api.ApiEntity start(ExecutionContext executionContext, String apiId, String userId);

    io.gravitee.rest.api.model.v4.api.GenericApiEntity stop(ExecutionContext executionContext, String apiId, String userId);

    /** Whether the API's last deployment holds its current definition. */
    boolean isSynchronized(ExecutionContext executionContext, io.gravitee.rest.api.model.v4.api.GenericApiEntity api);

    /** Records a deployment of the API's current definition. */
    io.gravitee.rest.api.model.v4.api.ApiEntity deploy(
        ExecutionContext executionContext,
        String apiId,
        String userId,
        io.gravitee.rest.api.model.api.ApiDeploymentEntity apiDeploymentEntity
    );
}
