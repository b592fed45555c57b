// Stand-in for the host's event queries: reads the in-memory event history (deployments hold the stored API as JSON).
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.event.query_service.EventQueryService;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.repository.management.model.Event;
import io.gravitee.repository.management.model.EventType;
import java.util.Optional;
import org.springframework.stereotype.Component;

@Component
public class InMemoryEventQueryService implements EventQueryService {

    private final InMemoryEventService events;
    private final ObjectMapper objectMapper;

    public InMemoryEventQueryService(InMemoryEventService events, ObjectMapper objectMapper) {
        this.events = events;
        this.objectMapper = objectMapper;
    }

    @Override
    public Optional<Api> findApiFromPublishApiEvent(String eventId) {
        return find(eventId).filter(e -> e.getType() == EventType.PUBLISH_API).map(e -> {
            try {
                var stored = objectMapper.readValue(e.getPayload(), io.gravitee.repository.management.model.Api.class);
                // Only the id, environment, name, type and definition of the stored API are copied
                // here, so its other fields come back unset. The host service maps the whole
                // stored API.
                return Api.builder()
                    .id(stored.getId())
                    .environmentId(stored.getEnvironmentId())
                    .name(stored.getName())
                    .type(stored.getType())
                    .apiDefinitionValue(stored.getDefinition() == null ? null : objectMapper.readValue(stored.getDefinition(), io.gravitee.definition.model.v4.Api.class))
                    .build();
            } catch (JsonProcessingException ex) {
                throw new TechnicalDomainException("Unreadable deployment event " + eventId, ex);
            }
        });
    }

    @Override
    public Optional<Event> findByIdForEnvironmentAndApi(String eventId, String environmentId, String apiId) {
        return find(eventId)
            .filter(e -> e.getEnvironments() != null && e.getEnvironments().contains(environmentId))
            .filter(e -> e.getProperties() != null && apiId.equals(e.getProperties().get(Event.EventProperties.API_ID.getValue())));
    }

    private Optional<Event> find(String eventId) {
        return events.events().stream().filter(e -> e.getId().equals(eventId)).findFirst();
    }
}
