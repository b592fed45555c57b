// Stand-in for the host's API state service: starting and stopping set the stored API's lifecycle state; a deployment
// (and the start of an API never deployed) records a PUBLISH_API event holding the stored API (with its definition).
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.repository.management.model.Api;
import io.gravitee.repository.management.model.Event;
import io.gravitee.repository.management.model.EventType;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiStateService;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiStateService implements ApiStateService {

    private final InMemoryApiRepository apiRepository;
    private final ApiSearchService apiSearchService;
    private final InMemoryEventService eventService;
    private final InMemoryApiAuditTrail auditTrail;
    private final ObjectMapper objectMapper;

    public InMemoryApiStateService(
        InMemoryApiRepository apiRepository,
        @Lazy ApiSearchService apiSearchService,
        InMemoryEventService eventService,
        InMemoryApiAuditTrail auditTrail,
        ObjectMapper objectMapper
    ) {
        this.apiRepository = apiRepository;
        this.apiSearchService = apiSearchService;
        this.eventService = eventService;
        this.auditTrail = auditTrail;
        this.objectMapper = objectMapper;
    }

    @Override
    public ApiEntity deploy(ExecutionContext executionContext, String apiId, String userId, io.gravitee.rest.api.model.api.ApiDeploymentEntity apiDeploymentEntity) {
        Api api = stored(apiId);
        Map<String, String> properties = new HashMap<>();
        properties.put(Event.EventProperties.API_ID.getValue(), apiId);
        properties.put("user", userId);
        if (apiDeploymentEntity != null && apiDeploymentEntity.getDeploymentLabel() != null) {
            properties.put("deployment_label", apiDeploymentEntity.getDeploymentLabel());
        }
        try {
            eventService.createEvent(executionContext, Set.of(api.getEnvironmentId()), EventType.PUBLISH_API, objectMapper.writeValueAsString(api), properties);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unable to record the deployment of the API " + apiId, e);
        }
        auditTrail.record(executionContext, apiId, userId, "API_DEPLOYED");
        return apiSearchService.findById(executionContext, apiId);
    }

    @Override
    public ApiEntity start(ExecutionContext executionContext, String apiId, String userId) {
        set(apiId, LifecycleState.STARTED);
        if (eventService.lastDeployment(apiId).isEmpty()) {
            deploy(executionContext, apiId, userId, null);
        }
        auditTrail.record(executionContext, apiId, userId, "API_STARTED");
        return apiSearchService.findById(executionContext, apiId);
    }

    @Override
    public GenericApiEntity stop(ExecutionContext executionContext, String apiId, String userId) {
        set(apiId, LifecycleState.STOPPED);
        auditTrail.record(executionContext, apiId, userId, "API_STOPPED");
        return apiSearchService.findById(executionContext, apiId);
    }

    /**
     * The stub compares only the deployed definition and name with the stored API; the host's
     * check also compares other fields of the API and takes its plans into account.
     */
    @Override
    public boolean isSynchronized(ExecutionContext executionContext, GenericApiEntity api) {
        Api current = stored(api.getId());
        return eventService.lastDeployment(api.getId()).map(event -> {
            try {
                Api deployed = objectMapper.readValue(event.getPayload(), Api.class);
                return Objects.equals(deployed.getDefinition(), current.getDefinition()) && Objects.equals(deployed.getName(), current.getName());
            } catch (JsonProcessingException e) {
                return false;
            }
        }).orElse(false);
    }

    private Api stored(String apiId) {
        return apiRepository.findById(apiId).orElseThrow(() -> new NotFoundDomainException("API " + apiId + " not found"));
    }

    private void set(String apiId, LifecycleState state) {
        stored(apiId).setLifecycleState(state);
    }
}
