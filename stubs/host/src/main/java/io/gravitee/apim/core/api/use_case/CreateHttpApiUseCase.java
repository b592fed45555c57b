// Stand-in for the host's type: creates an HTTP v4 API.
package io.gravitee.apim.core.api.use_case;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.audit.model.AuditInfo;

public interface CreateHttpApiUseCase {
    record Input(NewHttpApi newApi, AuditInfo auditInfo) {}

    record Output(Api api) {}

    /** @throws io.gravitee.apim.core.api.exception.InvalidPathsException when a path is taken */
    Output execute(Input input);
}
