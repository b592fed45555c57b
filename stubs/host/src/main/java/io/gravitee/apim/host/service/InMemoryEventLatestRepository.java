// Stand-in for the host's latest-event store: one slot per event id, in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.api.search.EventCriteria;
import io.gravitee.repository.management.model.Event;
import java.util.Comparator;
import java.util.List;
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

    @Override
    public List<Event> search(EventCriteria criteria, Event.EventProperties group, long page, long size) {
        return latest
            .values()
            .stream()
            .filter(e -> criteria.getTypes().isEmpty() || criteria.getTypes().contains(e.getType()))
            .filter(e -> criteria.getEnvironments().isEmpty() || (e.getEnvironments() != null && e.getEnvironments().stream().anyMatch(criteria.getEnvironments()::contains)))
            .filter(e -> criteria.getProperties().entrySet().stream().allMatch(p -> e.getProperties() != null && p.getValue().equals(e.getProperties().get(p.getKey()))))
            .sorted(Comparator.comparing(Event::getUpdatedAt, Comparator.nullsLast(Comparator.reverseOrder())))
            .skip(page * size)
            .limit(size)
            .toList();
    }
}
