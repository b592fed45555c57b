/*
 * Starts a sync run for a connection and refuses if one is already in progress. claim guards
 * against concurrent starts through an in-memory key for the environment and connection. It then
 * looks for a running run in the repository, times out a stale one, and saves the new run built at
 * the current instant. start audits the saved run and submits it to the runner asynchronously.
 */
package com.mineza.gamma.authorization.core.scim.domain_service;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncAlreadyRunningException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimSyncRunner;

import io.gravitee.apim.core.DomainService;
import io.gravitee.common.utils.TimeProvider;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

@DomainService
public class ScimRunStartDomainService {

    private final ScimSyncRunRepository runRepository;
    private final ScimSyncRunner runner;
    private final ScimSyncAuditDomainService syncAudit;

    /**
     * Keys of connections being claimed right now. A key is removed as soon as claim returns or
     * throws, so it covers only the claim step on this instance, not the run's lifetime.
     */
    private final ConcurrentMap<String, Boolean> starting = new ConcurrentHashMap<>();

    public ScimRunStartDomainService(
        final ScimSyncRunRepository runRepository,
        final ScimSyncRunner runner,
        final ScimSyncAuditDomainService syncAudit
    ) {
        this.runRepository = runRepository;
        this.runner = runner;
        this.syncAudit = syncAudit;
    }

    // The run is saved and its start audited before it is handed to the runner; if submission
    // fails, the run is marked failed and its end audited
    public ScimSyncRun start(
        final ScimConnection connection,
        final AuthzCallerContext caller,
        final Function<Instant, ScimSyncRun> newRun
    ) {
        // Throws ScimSyncAlreadyRunningException before anything is audited.
        final ScimSyncRun run = claim(connection, caller, newRun);
        syncAudit.recordStarted(caller, run);
        try {
            runner.runAsync(run, connection, caller);
        } catch (final RuntimeException notSubmitted) {
            runRepository.save(run.fail(TimeProvider.instantNow(), message(notSubmitted)));
            syncAudit.recordFinished(caller.organizationId(), connection.environmentId(), run.id());
            // The original exception reaches the caller after the run is marked failed.
            throw notSubmitted;
        }
        return run;
    }

    /**
     * Falls back to the simple class name when there is no message, so a bare
     * IllegalStateException is recorded as "IllegalStateException".
     */
    private static String message(final RuntimeException e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private ScimSyncRun claim(
        final ScimConnection connection,
        final AuthzCallerContext caller,
        final Function<Instant, ScimSyncRun> newRun
    ) {
        final String lockKey = connection.environmentId() + "/" + connection.id();
        // The atomic putIfAbsent lets a second concurrent caller for the same key see a non-null
        // value and fail at once.
        if (starting.putIfAbsent(lockKey, Boolean.TRUE) != null) {
            throw new ScimSyncAlreadyRunningException(connection.id());
        }
        try {
            final Instant now = TimeProvider.instantNow();
            final Optional<ScimSyncRun> live = runRepository.findRunning(connection.environmentId(), connection.id());
            // A stale running run is timed out and its end audited before the new run is saved
            if (live.isPresent()) {
                if (!live.get().isStale(now)) {
                    throw new ScimSyncAlreadyRunningException(connection.id());
                }
                runRepository.save(live.get().timeOut(now));
                syncAudit.recordFinished(caller.organizationId(), connection.environmentId(), live.get().id());
            }
            // The new run is built at the same instant used for the staleness check.
            return runRepository.save(newRun.apply(now));
        } finally {
            starting.remove(lockKey);
        }
    }
}
