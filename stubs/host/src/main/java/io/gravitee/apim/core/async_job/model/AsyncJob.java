// Stand-in for the host's type: a background job the host tracks (who started it, for what, and how it ended).
package io.gravitee.apim.core.async_job.model;

import java.time.Instant;

public record AsyncJob(
    String id,
    String environmentId,
    String sourceId,
    String initiatorId,
    String type,
    Status status,
    String errorMessage,
    Instant createdAt,
    Instant updatedAt
) {
    public enum Status {
        PENDING,
        SUCCESS,
        ERROR,
    }

    public AsyncJob complete() {
        return new AsyncJob(id, environmentId, sourceId, initiatorId, type, Status.SUCCESS, null, createdAt, Instant.now());
    }

    public AsyncJob fail(String message) {
        return new AsyncJob(id, environmentId, sourceId, initiatorId, type, Status.ERROR, message, createdAt, Instant.now());
    }
}
