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

    private final io.gravitee.rest.api.service.v4.ApiSearchService apiSearchService;
    private final java.util.Map<String, java.util.Date> deployedAt = new java.util.concurrent.ConcurrentHashMap<>();

    public InMemoryApiStateService(
        InMemoryApiRepository apiRepository,
        @org.springframework.context.annotation.Lazy io.gravitee.rest.api.service.v4.ApiSearchService apiSearchService
    ) {
        this.apiRepository = apiRepository;
        this.apiSearchService = apiSearchService;
    }

    /** Records when the API's current definition was deployed. */
    @Override
    public io.gravitee.rest.api.model.v4.api.ApiEntity deploy(
        ExecutionContext executionContext,
        String apiId,
        String userId,
        io.gravitee.rest.api.model.api.ApiDeploymentEntity apiDeploymentEntity
    ) {
        var entity = apiSearchService.findById(executionContext, apiId);
        deployedAt.put(apiId, new java.util.Date());
        entity.setDeployedAt(deployedAt.get(apiId));
        return entity;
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
