package com.mineza.gamma.authorization.core.am.use_case;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.async_job.model.AsyncJob;
import io.gravitee.apim.core.async_job.query_service.AsyncJobQueryService;

import java.util.Optional;

import lombok.AllArgsConstructor;

/** The organization's latest identity-server user sync, if any. */
@UseCase
@AllArgsConstructor
public class GetAmUserSyncStatusUseCase {

    private final AsyncJobQueryService jobQueryService;

    public Output execute(Input input) {
        return new Output(jobQueryService.findLatestJobFor(input.organizationId(), StartAmUserSyncUseCase.JOB_TYPE));
    }

    public record Input(String organizationId) {}

    public record Output(Optional<AsyncJob> job) {}
}
