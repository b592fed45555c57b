// Stand-in for the host's API service: deleting removes the stored API; a started API is refused.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiService;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiService implements ApiService {

    private final InMemoryApiRepository apiRepository;

    public InMemoryApiService(InMemoryApiRepository apiRepository) {
        this.apiRepository = apiRepository;
    }

    @Override
    public void delete(ExecutionContext executionContext, String apiId, boolean closePlans) {
        var api = apiRepository.findById(apiId).orElseThrow(() -> new NotFoundDomainException("API " + apiId + " not found"));
        if (api.getLifecycleState() == LifecycleState.STARTED) {
            throw new ValidationDomainException("API " + apiId + " is running; stop it before deleting it");
        }
        apiRepository.delete(apiId);
    }
}
