// Stand-in for the host's type: writes the event history.
package io.gravitee.rest.api.service;

import io.gravitee.repository.management.model.Event;
import io.gravitee.repository.management.model.EventType;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Map;
import java.util.Set;

public interface EventService {
    Event createEvent(
        ExecutionContext executionContext,
        Set<String> environmentIds,
        EventType type,
        String payload,
        Map<String, String> properties
    );
}
