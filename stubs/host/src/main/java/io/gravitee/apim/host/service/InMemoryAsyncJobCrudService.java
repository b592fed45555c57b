// Stand-in for the host's async-job store: jobs kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.async_job.crud_service.AsyncJobCrudService;
import io.gravitee.apim.core.async_job.model.AsyncJob;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryAsyncJobCrudService implements AsyncJobCrudService {

    private final Map<String, AsyncJob> jobs = new ConcurrentHashMap<>();

    @Override
    public AsyncJob create(AsyncJob job) {
        if (jobs.putIfAbsent(job.id(), job) != null) {
            throw new IllegalStateException("Async job " + job.id() + " already exists");
        }
        return job;
    }

    @Override
    public AsyncJob update(AsyncJob job) {
        if (jobs.replace(job.id(), job) == null) {
            throw new IllegalStateException("Async job " + job.id() + " does not exist");
        }
        return job;
    }

    List<AsyncJob> all() {
        return List.copyOf(jobs.values());
    }
}
