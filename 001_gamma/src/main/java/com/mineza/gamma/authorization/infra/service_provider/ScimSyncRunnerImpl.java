/*
 * Runs each SCIM run on its own virtual thread, choosing the purge or the sync use case by the
 * run's kind. If the use case throws, the failure is logged and the run is reloaded; unless its
 * stored status is already final, it is saved as canceled, timed out or failed. On every outcome
 * the finally block records the terminal audit and then prunes the connection's older run reports
 * down to the retention count. destroy interrupts threads that are still running.
 */
package com.mineza.gamma.authorization.infra.service_provider;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimSyncAuditDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncCanceledException;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncDeadlineExceededException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimSyncRunner;
import com.mineza.gamma.authorization.core.scim.use_case.PurgeScimDirectoryUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.SyncScimDirectoryUseCase;

import io.gravitee.common.utils.TimeProvider;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;

/**
 * Runs SCIM syncs and purges on virtual threads and records the terminal
 * audit in a {@code finally}.
 */
public class ScimSyncRunnerImpl implements ScimSyncRunner, DisposableBean {

    private static final Logger log = NodeLoggerFactory.getLogger(ScimSyncRunnerImpl.class);

    /**
     * Handles every run kind other than PURGE, not only user syncs.
     */
    private final SyncScimDirectoryUseCase syncScimUsersUseCase;
    private final PurgeScimDirectoryUseCase purgeScimDirectoryUseCase;
    private final ScimSyncRunRepository runRepository;
    private final ScimSyncAuditDomainService syncAudit;
    /**
     * Number of latest runs per connection kept by the pruning at the end of every run.
     */
    private final int reportRetention;
    private final ExecutorService executor;

    public ScimSyncRunnerImpl(
        SyncScimDirectoryUseCase syncScimUsersUseCase,
        PurgeScimDirectoryUseCase purgeScimDirectoryUseCase,
        ScimSyncRunRepository runRepository,
        ScimSyncAuditDomainService syncAudit,
        int reportRetention
    ) {
        // The default executor starts one new virtual thread per submitted task, with names
        // counting up from scim-sync-0, scim-sync-1 and so on.
        this(
            syncScimUsersUseCase,
            purgeScimDirectoryUseCase,
            runRepository,
            syncAudit,
            reportRetention,
            Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("scim-sync-", 0).factory())
        );
    }

    /**
     * Takes the executor as a parameter; the public constructor delegates here with its
     * virtual-thread executor.
     */
    ScimSyncRunnerImpl(
        SyncScimDirectoryUseCase syncScimUsersUseCase,
        PurgeScimDirectoryUseCase purgeScimDirectoryUseCase,
        ScimSyncRunRepository runRepository,
        ScimSyncAuditDomainService syncAudit,
        int reportRetention,
        ExecutorService executor
    ) {
        this.syncScimUsersUseCase = syncScimUsersUseCase;
        this.purgeScimDirectoryUseCase = purgeScimDirectoryUseCase;
        this.runRepository = runRepository;
        this.syncAudit = syncAudit;
        this.reportRetention = reportRetention;
        this.executor = executor;
    }

    @Override
    public void runAsync(ScimSyncRun run, ScimConnection connection, AuthzCallerContext caller) {
        // Returns at once and discards the Future. An exception that escapes run, for example from
        // the pruning in its finally block, is held in that Future and is not logged here.
        executor.submit(() -> run(run, connection, caller));
    }

    @Override
    public void destroy() {
        // Interrupt the running virtual threads.
        executor.shutdownNow();
    }

    private void run(ScimSyncRun run, ScimConnection connection, AuthzCallerContext caller) {
        try {
            if (run.kind() == ScimRunKind.PURGE) {
                purgeScimDirectoryUseCase.execute(new PurgeScimDirectoryUseCase.Input(caller, connection, run));
            } else {
                syncScimUsersUseCase.execute(new SyncScimDirectoryUseCase.Input(caller, connection, run));
            }
        } catch (Throwable e) {
            // Cancellation is an expected outcome, so it is logged at info without a stack trace;
            // every other Throwable, Errors included, is logged at error with its trace.
            if (e instanceof ScimSyncCanceledException) {
                log.info("SCIM {} canceled for connection {} (run {})", run.kind(), connection.id(), run.id());
            } else {
                log.error("SCIM {} failed for connection {} (run {})", run.kind(), connection.id(), run.id(), e);
            }
            // Only end the run when it has not already reached a final status.
            ScimSyncRun ending = runRepository.findById(run.environmentId(), run.id()).orElse(run);
            // The stored copy is checked rather than the in-memory run. orElse(run) falls back to
            // the in-memory run when the repository has no row for this id.
            if (!ending.status().isFinal()) {
                // The end timestamp is taken only when this method itself ends the run.
                Instant now = TimeProvider.instantNow();
                runRepository.save(endedRun(ending, e, now));
            }
        } finally {
            // Only RuntimeException is caught, so an Error thrown by the audit would still skip
            // the pruning below.
            try {
                syncAudit.recordFinished(caller.organizationId(), run.environmentId(), run.id());
            } catch (RuntimeException auditFailure) {
                // An audit failure must not skip the report pruning.
                log.warn("SCIM sync terminal audit failed for run {}", run.id(), auditFailure);
            }
            // Runs after success and after failure, and only after the audit attempt.
            runRepository.pruneKeepingLatest(run.environmentId(), run.connectionId(), reportRetention);
        }
    }

    /**
     * Maps the failure to an end state: a cancel exception gives cancel, a deadline exception
     * gives timeOut, and anything else gives fail with a message.
     */
    private static ScimSyncRun endedRun(ScimSyncRun ending, Throwable e, Instant now) {
        if (e instanceof ScimSyncCanceledException) {
            return ending.cancel(now);
        }
        if (e instanceof ScimSyncDeadlineExceededException) {
            return ending.timeOut(now);
        }
        return ending.fail(now, message(e));
    }

    private static String message(Throwable e) {
        // A Throwable without a message is recorded by its class name; for example, a bare
        // IllegalStateException is stored as "IllegalStateException".
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
