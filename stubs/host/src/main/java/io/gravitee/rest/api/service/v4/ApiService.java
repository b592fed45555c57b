// Stand-in for the host's type: deletes an API.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ApiService {
    void delete(ExecutionContext executionContext, String apiId, boolean closePlans);
}
