// Stand-in for the host's latest-event store: one slot per event id, in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.model.Event;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryEventLatestRepository implements EventLatestRepository {

    private final Map<String, Event> latest = new ConcurrentHashMap<>();

    @Override
    public Event createOrUpdate(Event event) {
        latest.put(event.getId(), event);
        return event;
    }
}
