// Stand-in for the host's exposed entrypoints lookup: the addresses the gateway registered for the API.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.ApiExposedEntrypointDomainService;
import io.gravitee.apim.core.api.use_case.GetExposedEntrypointsUseCase;
import org.springframework.stereotype.Component;

@Component
public class InMemoryGetExposedEntrypointsUseCase implements GetExposedEntrypointsUseCase {

    private final ApiCrudService apiCrudService;
    private final ApiExposedEntrypointDomainService exposedEntrypoints;

    public InMemoryGetExposedEntrypointsUseCase(ApiCrudService apiCrudService, ApiExposedEntrypointDomainService exposedEntrypoints) {
        this.apiCrudService = apiCrudService;
        this.exposedEntrypoints = exposedEntrypoints;
    }

    @Override
    public Output execute(Input input) {
        var api = apiCrudService.get(input.apiId());
        return new Output(exposedEntrypoints.get(input.organizationId(), input.environmentId(), api));
    }
}
