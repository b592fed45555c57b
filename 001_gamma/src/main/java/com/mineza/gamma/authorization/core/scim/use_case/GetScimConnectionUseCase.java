/*
 * Loads one SCIM connection and works out when it is next due to run. It looks up the connection
 * within the environment, fetches that connection's latest sync run, and asks the schedule service
 * for the next run time based on both. An unknown id fails with a not-found exception before any
 * run lookup happens.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimScheduleDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionNotFoundException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class GetScimConnectionUseCase {

    private final ScimConnectionRepository repository;
    private final ScimSyncRunRepository runRepository;
    private final ScimScheduleDomainService schedule;

    public Output execute(Input input) {
        AuthzValidators.requireNonBlank(input.environmentId(), "environmentId");
        AuthzValidators.requireNonBlank(input.id(), "id");
        var connection = repository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new ScimConnectionNotFoundException(input.environmentId(), input.id()));
        // A connection that has never run has no latest run, so the schedule service receives null
        // here rather than an empty Optional.
        var latest = runRepository.findLatest(input.environmentId(), connection.id()).orElse(null);
        // When the schedule service gives no next time, the output carries null.
        return new Output(connection, schedule.nextRunAt(connection, latest).orElse(null));
    }

    public record Input(String environmentId, String id) {}

    /**
     * A null nextRunAt means the schedule service returned no next run for this connection.
     */
    public record Output(ScimConnection connection, @Nullable Instant nextRunAt) {}
}
