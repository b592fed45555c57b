// Stand-in for the host's async-job queries: reads the in-memory job store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.async_job.model.AsyncJob;
import io.gravitee.apim.core.async_job.query_service.AsyncJobQueryService;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;
import org.springframework.stereotype.Component;

@Component
public class InMemoryAsyncJobQueryService implements AsyncJobQueryService {

    private final InMemoryAsyncJobCrudService store;

    public InMemoryAsyncJobQueryService(InMemoryAsyncJobCrudService store) {
        this.store = store;
    }

    @Override
    public Optional<AsyncJob> findPendingJobFor(String sourceId, String type) {
        return jobsFor(sourceId, type).filter(job -> job.status() == AsyncJob.Status.PENDING).findFirst();
    }

    @Override
    public Optional<AsyncJob> findLatestJobFor(String sourceId, String type) {
        return jobsFor(sourceId, type).max(Comparator.comparing(AsyncJob::createdAt));
    }

    private Stream<AsyncJob> jobsFor(String sourceId, String type) {
        return store.all().stream().filter(job -> job.sourceId().equals(sourceId) && job.type().equals(type));
    }
}
