// Stand-in for the host's type: the latest event of each key (the slot the gateways sync from).
package io.gravitee.repository.management.api;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.model.Event;

public interface EventLatestRepository {
    Event createOrUpdate(Event event) throws TechnicalException;
}
