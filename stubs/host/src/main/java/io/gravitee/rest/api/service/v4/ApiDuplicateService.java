// Stand-in for the host's type: duplicates an API.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.DuplicateOptions;
import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ApiDuplicateService {
    ApiEntity duplicate(ExecutionContext executionContext, ApiEntity source, DuplicateOptions options);
}
