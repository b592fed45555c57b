// Stand-in for the host's type: reads the deployment events of APIs.
package io.gravitee.apim.core.event.query_service;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.repository.management.model.Event;
import java.util.Optional;

public interface EventQueryService {
    /** The API as the PUBLISH_API event deployed it. */
    Optional<Api> findApiFromPublishApiEvent(String eventId);

    Optional<Event> findByIdForEnvironmentAndApi(String eventId, String environmentId, String apiId);
}
