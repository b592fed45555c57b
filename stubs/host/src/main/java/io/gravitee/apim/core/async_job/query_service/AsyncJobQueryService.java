// Stand-in for the host's type: reads background jobs.
package io.gravitee.apim.core.async_job.query_service;

import io.gravitee.apim.core.async_job.model.AsyncJob;
import java.util.Optional;

public interface AsyncJobQueryService {
    /** The job of that type and source still pending, if any. */
    Optional<AsyncJob> findPendingJobFor(String sourceId, String type);

    /** The most recently created job of that type and source, if any. */
    Optional<AsyncJob> findLatestJobFor(String sourceId, String type);
}
