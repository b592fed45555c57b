/*
 * Starts a purge run for a connection that is currently disabled. It checks the caller, scope and
 * connection id, loads the connection from the caller's environment and rejects an enabled
 * connection. The run start domain service is given a factory that builds the new run from the
 * start time that the service supplies.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimRunStartDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionEnabledException;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionNotFoundException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;

import io.gravitee.apim.core.UseCase;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@UseCase
public class StartScimPurgeUseCase {

    private final ScimConnectionRepository connectionRepository;
    private final ScimRunStartDomainService runStart;
    /**
     * Length of time a run may last; it is added to the start time to set each run's deadline.
     */
    private final Duration deadline;

    public StartScimPurgeUseCase(ScimConnectionRepository connectionRepository, ScimRunStartDomainService runStart, Duration deadline) {
        this.connectionRepository = connectionRepository;
        this.runStart = runStart;
        this.deadline = deadline;
    }

    public record Input(AuthzCallerContext caller, String connectionId, ScimSyncScope scope) {}

    public record Output(ScimSyncRun run) {}

    /**
     * Caller and scope are checked first because the caller's environment and the scope are both
     * needed before the connection is loaded.
     */
    public Output execute(Input input) {
        Objects.requireNonNull(input.caller(), "caller must not be null");
        Objects.requireNonNull(input.scope(), "scope must not be null");
        AuthzValidators.requireNonBlank(input.connectionId(), "connectionId");
        var environmentId = input.caller().environmentId();
        var connection = connectionRepository
            .findById(environmentId, input.connectionId())
            .orElseThrow(() -> new ScimConnectionNotFoundException(environmentId, input.connectionId()));
        // A purge is allowed only while the connection is disabled; an enabled connection fails
        // with an exception before any run is created.
        if (connection.enabled()) {
            throw new ScimConnectionEnabledException(connection.id());
        }
        // The start time comes from the domain service through the lambda, so the run's startedAt
        // and deadline use the same instant the service works with.
        var run = runStart.start(connection, input.caller(), now -> newRun(connection, input, now));
        return new Output(run);
    }

    /**
     * Builds a running purge run with a random UUID id. Its scope comes from the input rather than
     * the connection. For example, a start at 10:00 with a 30-minute deadline gives a deadline of
     * 10:30. Skipped entries and warnings start as empty immutable lists.
     */
    private ScimSyncRun newRun(ScimConnection connection, Input input, Instant now) {
        return ScimSyncRun.builder()
            .id(UUID.randomUUID().toString())
            .environmentId(connection.environmentId())
            .connectionId(connection.id())
            .source(connection.source())
            .scope(input.scope())
            .kind(ScimRunKind.PURGE)
            .status(ScimSyncStatus.RUNNING)
            .triggeredBy(input.caller().userId())
            .startedAt(now)
            .deadline(now.plus(deadline))
            .skippedEntries(List.of())
            .warnings(List.of())
            .build();
    }
}
