/*
 * Starts a sync run for an enabled connection, choosing between a full and an incremental sync. It
 * loads the connection from the caller's environment, rejects a disabled one, and lets the run
 * start domain service create the run through a factory that receives the start time. The factory
 * asks the connection for the sync mode, passing the caller's full flag, the configured full-sync
 * interval and the start time.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimRunStartDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionDisabledException;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionNotFoundException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;

import io.gravitee.apim.core.UseCase;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@UseCase
public class StartScimSyncUseCase {

    private final ScimConnectionRepository connectionRepository;
    private final ScimRunStartDomainService runStart;
    private final Duration deadline;
    /**
     * Interval passed to the connection's sync mode choice; the connection uses it together with
     * the start time to decide whether the sync should be full.
     */
    private final Duration fullInterval;

    public StartScimSyncUseCase(
        ScimConnectionRepository connectionRepository,
        ScimRunStartDomainService runStart,
        Duration deadline,
        Duration fullInterval
    ) {
        this.connectionRepository = connectionRepository;
        this.runStart = runStart;
        this.deadline = deadline;
        this.fullInterval = fullInterval;
    }

    public record Input(AuthzCallerContext caller, String connectionId, boolean full) {}

    public record Output(ScimSyncRun run) {}

    public Output execute(Input input) {
        Objects.requireNonNull(input.caller(), "caller must not be null");
        AuthzValidators.requireNonBlank(input.connectionId(), "connectionId");
        var environmentId = input.caller().environmentId();
        var connection = connectionRepository
            .findById(environmentId, input.connectionId())
            .orElseThrow(() -> new ScimConnectionNotFoundException(environmentId, input.connectionId()));
        // A sync is allowed only while the connection is enabled; this is the opposite of the
        // check in the purge start.
        if (!connection.enabled()) {
            throw new ScimConnectionDisabledException(connection.id());
        }
        // The caller's full flag is passed as forceFull, so true requests a full sync whatever the
        // interval says.
        var run = runStart.start(connection, input.caller(), now -> newRun(connection, input.caller(), now, input.full()));
        return new Output(run);
    }

    /**
     * Builds a running sync run whose scope comes from the connection, with a random UUID id, a
     * deadline equal to the start time plus the configured deadline, and empty skipped-entry and
     * warning lists.
     */
    private ScimSyncRun newRun(ScimConnection connection, AuthzCallerContext caller, Instant now, boolean forceFull) {
        // An incremental run only picks up changes since the connection was last synced.
        var mode = connection.syncMode(forceFull, fullInterval, now);
        // The since value is set only for an incremental run, using the connection's syncedUpTo;
        // for any other mode it is null.
        return ScimSyncRun.builder()
            .id(UUID.randomUUID().toString())
            .environmentId(connection.environmentId())
            .connectionId(connection.id())
            .source(connection.source())
            .scope(connection.scope())
            .status(ScimSyncStatus.RUNNING)
            .triggeredBy(caller.userId())
            .startedAt(now)
            .deadline(now.plus(deadline))
            .skippedEntries(List.of())
            .warnings(List.of())
            .mode(mode)
            .since(mode == ScimSyncMode.INCREMENTAL ? connection.syncedUpTo() : null)
            .build();
    }
}
