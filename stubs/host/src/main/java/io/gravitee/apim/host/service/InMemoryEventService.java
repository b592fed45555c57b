// Stand-in for the host's event history: keeps every event in memory, in order.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.model.Event;
import io.gravitee.repository.management.model.EventType;
import io.gravitee.rest.api.service.EventService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.stereotype.Component;

@Component
public class InMemoryEventService implements EventService {

    private final List<Event> events = new CopyOnWriteArrayList<>();

    /** Every event, oldest first. */
    public List<Event> events() {
        return List.copyOf(events);
    }

    /** The API's last PUBLISH_API event: its last deployment. */
    public Optional<Event> lastDeployment(String apiId) {
        return events.stream()
            .filter(e -> e.getType() == EventType.PUBLISH_API && e.getProperties() != null && apiId.equals(e.getProperties().get(Event.EventProperties.API_ID.getValue())))
            .max(Comparator.comparing(Event::getCreatedAt));
    }

    @Override
    public Event createEvent(
        ExecutionContext executionContext,
        Set<String> environmentIds,
        EventType type,
        String payload,
        Map<String, String> properties
    ) {
        Event event = new Event();
        event.setId(UUID.randomUUID().toString());
        event.setType(type);
        event.setEnvironments(environmentIds);
        event.setPayload(payload);
        event.setProperties(properties);
        Date now = new Date();
        event.setCreatedAt(now);
        event.setUpdatedAt(now);
        events.add(event);
        return event;
    }
}
