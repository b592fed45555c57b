// Stand-in for the host's type: deletes an API.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ApiService {
    void delete(ExecutionContext executionContext, String apiId, boolean closePlans);

    /** Replaces the editable fields of the API (and its definition) with the given ones. */
    io.gravitee.rest.api.model.v4.api.ApiEntity update(
        ExecutionContext executionContext,
        String apiId,
        io.gravitee.rest.api.model.v4.api.UpdateApiEntity updateApiEntity,
        String userId
    );
}
