// Stand-in for the host's type: criteria of an event search.
package io.gravitee.repository.management.api.search;

import io.gravitee.repository.management.model.EventType;
import java.util.Map;
import java.util.Set;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class EventCriteria {

    @Singular
    Set<EventType> types;

    @Singular
    Set<String> environments;

    @Singular
    Map<String, String> properties;
}
