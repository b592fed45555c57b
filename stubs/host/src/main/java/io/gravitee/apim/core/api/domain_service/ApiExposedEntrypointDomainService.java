// Stand-in for the host's type: the entrypoints the gateway exposes for an API.
package io.gravitee.apim.core.api.domain_service;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.ExposedEntrypoint;
import java.util.List;

public interface ApiExposedEntrypointDomainService {
    List<ExposedEntrypoint> get(String organizationId, String environmentId, Api api);
}
