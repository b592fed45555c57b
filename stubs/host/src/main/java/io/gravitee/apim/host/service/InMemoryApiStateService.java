// Stand-in for the host's API state service: starting and stopping set the stored API's lifecycle state.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiStateService;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiStateService implements ApiStateService {

    private final InMemoryApiRepository apiRepository;

    public InMemoryApiStateService(InMemoryApiRepository apiRepository) {
        this.apiRepository = apiRepository;
    }

    @Override
    public void start(ExecutionContext executionContext, String apiId, String userId) {
        set(apiId, LifecycleState.STARTED);
    }

    @Override
    public void stop(ExecutionContext executionContext, String apiId, String userId) {
        set(apiId, LifecycleState.STOPPED);
    }

    private void set(String apiId, LifecycleState state) {
        apiRepository.findById(apiId).orElseThrow(() -> new NotFoundDomainException("API " + apiId + " not found")).setLifecycleState(state);
    }
}
