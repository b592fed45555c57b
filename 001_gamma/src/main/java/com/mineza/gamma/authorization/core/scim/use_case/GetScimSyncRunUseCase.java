package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.utils.TimeProvider;

import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Returns the latest run of a connection, or empty when it has none.
 */
@UseCase
@AllArgsConstructor
public class GetScimSyncRunUseCase {

    private final ScimSyncRunRepository runRepository;

    public Output execute(Input input) {
        AuthzValidators.requireNonBlank(input.environmentId(), "environmentId");
        AuthzValidators.requireNonBlank(input.connectionId(), "connectionId");
        // The timed-out view is only returned and is not saved here, so the stored run is left
        // unchanged.
        return new Output(runRepository.findLatest(input.environmentId(), input.connectionId()).map(this::timedOutIfStale));
    }

    /**
     * A run that is stale at the current time is reported as timed out, so a view past its deadline
     * never shows the run as still going.
     */
    private ScimSyncRun timedOutIfStale(ScimSyncRun run) {
        // The clock is read on each call, so staleness is judged at the moment of the request.
        var now = TimeProvider.instantNow();
        return run.isStale(now) ? run.timeOut(now) : run;
    }

    public record Input(String environmentId, String connectionId) {}

    public record Output(Optional<ScimSyncRun> run) {}
}
