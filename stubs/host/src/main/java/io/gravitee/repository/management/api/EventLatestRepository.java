// Stand-in for the host's type: the latest event of each key (the slot the gateways sync from).
package io.gravitee.repository.management.api;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.search.EventCriteria;
import io.gravitee.repository.management.model.Event;
import java.util.List;

public interface EventLatestRepository {
    Event createOrUpdate(Event event) throws TechnicalException;

    /** The latest events matching the criteria, newest first, one page. */
    List<Event> search(EventCriteria criteria, Event.EventProperties group, long page, long size);
}
