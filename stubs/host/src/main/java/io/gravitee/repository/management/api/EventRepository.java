// Stand-in for the host's type: the event history store.
package io.gravitee.repository.management.api;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.model.Event;

public interface EventRepository {
    Event create(Event event) throws TechnicalException;
}
