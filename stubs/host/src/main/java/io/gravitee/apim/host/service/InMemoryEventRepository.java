// Stand-in for the host's event history store: every event created, in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.api.EventRepository;
import io.gravitee.repository.management.model.Event;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.stereotype.Component;

@Component
public class InMemoryEventRepository implements EventRepository {

    private final List<Event> events = new CopyOnWriteArrayList<>();

    @Override
    public Event create(Event event) {
        events.add(event);
        return event;
    }

    /** The events created so far, oldest first. */
    public List<Event> findAll() {
        return List.copyOf(events);
    }
}
