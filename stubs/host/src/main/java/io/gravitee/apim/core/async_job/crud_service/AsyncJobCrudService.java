// Stand-in for the host's type: stores background jobs.
package io.gravitee.apim.core.async_job.crud_service;

import io.gravitee.apim.core.async_job.model.AsyncJob;

public interface AsyncJobCrudService {
    AsyncJob create(AsyncJob job);

    AsyncJob update(AsyncJob job);
}
