// Stand-in for the host's definition read: the definition of the stored API.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.use_case.GetApiDefinitionUseCase;
import org.springframework.stereotype.Component;

@Component
public class InMemoryGetApiDefinitionUseCase implements GetApiDefinitionUseCase {

    private final ApiCrudService apiCrudService;

    public InMemoryGetApiDefinitionUseCase(ApiCrudService apiCrudService) {
        this.apiCrudService = apiCrudService;
    }

    @Override
    public Output execute(Input input) {
        return new Output(apiCrudService.get(input.apiId()).getApiDefinitionValue());
    }
}
