package com.mineza.gamma.authorization.infra.scheduler;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimScheduleDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncAlreadyRunningException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.core.scim.use_case.StartScimSyncUseCase;

import io.gravitee.common.utils.TimeProvider;
import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Starts synchronizations on their cron, only on the primary node of the cluster.
 *
 * <p>A failure report collapses a stuck cause instead of repeating it at full volume: one full report,
 * silence while the cause is unchanged, one summary every {@link #LOG_EVERY} failed ticks, and a full
 * report again on a new cause or a recovery.
 */
public class ScimSyncScheduler implements InitializingBean, DisposableBean, Runnable {

    private static final Logger log = NodeLoggerFactory.getLogger(ScimSyncScheduler.class);

    /** Upper bound on how many times the retry wait doubles, keeping the shift in range. */
    private static final int MAX_DOUBLINGS = 20;
    /** A summary every this many failed ticks keeps a stuck cause visible without flooding. */
    static final int LOG_EVERY = 10;

    private final ScimConnectionRepository connectionRepository;
    private final ScimSyncRunRepository runRepository;
    private final StartScimSyncUseCase startScimSync;
    private final ScimScheduleDomainService schedule;
    private final Supplier<ClusterManager> clusterManager;
    private final Duration tick;
    private final Duration backoff;
    private final Duration backoffCap;
    /** Never more syncs in flight than this, however many connections fall due together. */
    private final int maxConcurrentSyncs;
    private final boolean enabled;

    private final ConcurrentMap<String, Streak> streaks = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Failures> readFailures = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Failures> startFailures = new ConcurrentHashMap<>();
    private final Failures tickFailures = new Failures("SCIM sync scheduler tick");
    /**
     * A single thread means ticks never overlap; a tick that runs long delays the next one instead
     * of running beside it.
     */
    private final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().name("scim-scheduler-", 0).factory());

    public ScimSyncScheduler(
        ScimConnectionRepository connectionRepository,
        ScimSyncRunRepository runRepository,
        StartScimSyncUseCase startScimSync,
        ScimScheduleDomainService schedule,
        Supplier<ClusterManager> clusterManager,
        java.time.Duration tick,
        java.time.Duration backoff,
        java.time.Duration backoffCap,
        int maxConcurrentSyncs,
        boolean enabled
    ) {
        this.connectionRepository = connectionRepository;
        this.runRepository = runRepository;
        this.startScimSync = startScimSync;
        this.schedule = schedule;
        this.clusterManager = clusterManager;
        this.tick = tick;
        this.backoff = backoff;
        this.backoffCap = backoffCap;
        this.maxConcurrentSyncs = maxConcurrentSyncs;
        this.enabled = enabled;
    }

    @Override
    public void afterPropertiesSet() {
        if (!enabled) {
            log.info("SCIM sync scheduler is disabled, no connection will sync on its cron");
            return;
        }
        executor.scheduleAtFixedRate(this, tick.toMillis(), tick.toMillis(), TimeUnit.MILLISECONDS);
        log.info("SCIM sync scheduler started, ticking every {}s", tick.toSeconds());
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    @Override
    public void run() {
        // Catches Throwable because an exception escaping a scheduleAtFixedRate task cancels every
        // later tick; the catch keeps the scheduler alive through any failure.
        try {
            tick();
            tickFailures.recovered();
        } catch (Throwable t) {
            tickFailures.failed(t);
        }
    }

    private void tick() {
        // Non-primary nodes keep whatever streaks and failures they gathered while they were
        // primary.
        if (!isPrimary()) {
            return;
        }
        List<ScimConnection> scheduled = connectionRepository.findScheduled();
        forgetConnectionsThatAreGone(scheduled);
        // Forgetting runs before this check, so an empty schedule clears all per-connection state.
        if (scheduled.isEmpty()) {
            return;
        }
        Instant now = TimeProvider.instantNow();
        Map<String, Map<String, ScimSyncRun>> latestByEnvironment = new HashMap<>();
        List<Due> due = new ArrayList<>();
        int inFlight = 0;
        for (ScimConnection connection : scheduled) {
            try {
                // One repository read per environment per tick. If it throws, nothing is cached,
                // so the next connection in that environment tries the read again.
                var latest = latestByEnvironment.computeIfAbsent(connection.environmentId(), runRepository::findLatestPerConnection);
                recovered(readFailures, connection.id());
                var lastRun = latest.get(connection.id());
                // Recorded on every tick, not only when due, so a failure is counted even while
                // the connection is held off.
                var streak = recordOutcome(connection.id(), lastRun);
                if (isSyncing(lastRun, now)) {
                    // Only runs of scheduled connections are counted here; runs of other
                    // connections do not take a slot.
                    inFlight++;
                    /* Counted so that the cap on new starts below includes the runs already in flight. */
                } else if (isDue(connection, lastRun, now) && !isHeldOff(connection, lastRun, streak, now)) {
                    due.add(new Due(connection, schedule.nextRunAt(connection, lastRun).orElse(now)));
                }
            } catch (RuntimeException e) {
                failures(readFailures, connection.id(), "Reading where connection " + connection.id() + " stands").failed(e);
            }
        }
        // Earliest due first, with ties broken by connection id, so the start order under the cap
        // is the same on every tick.
        due.sort(Comparator.comparing(Due::at).thenComparing(entry -> entry.connection().id()));
        for (int i = 0; i < due.size(); i++) {
            // A cap of zero or less starts nothing. The connections left over are not remembered;
            // they are found due again on a later tick.
            if (inFlight >= maxConcurrentSyncs) {
                log.info("{} SCIM sync(s) are already in flight, so {} due connection(s) wait for a later tick",
                    inFlight, due.size() - i);
                return;
            }
            // A failed start does not take a slot, so the next due connection can use it.
            if (start(due.get(i).connection())) {
                inFlight++;
            }
        }
    }

    private boolean start(ScimConnection connection) {
        try {
            startScimSync.execute(new StartScimSyncUseCase.Input(AuthzCallerContext.system(connection.environmentId()), connection.id(), false));
            recovered(startFailures, connection.id());
            log.info("Started a scheduled SCIM sync for connection {} on cron [{}]", connection.id(), connection.cron());
            return true;
        } catch (ScimSyncAlreadyRunningException e) {
            /* Another run already holds the connection, so it counts as in flight. */
            log.debug("Connection {} is already syncing, leaving this tick to the run in flight", connection.id());
            return true;
        } catch (RuntimeException e) {
            failures(startFailures, connection.id(), "Starting a scheduled SCIM sync for connection " + connection.id()).failed(e);
            return false;
        }
    }

    /**
     * Held off while the retry wait after the latest failed run has not elapsed.
     */
    private boolean isHeldOff(ScimConnection connection, @Nullable ScimSyncRun latest, Streak streak, Instant now) {
        if (!isBackingOff(latest, streak, now)) {
            return false;
        }
        log.debug("Connection {} has failed {} time(s) in a row, holding off until {}",
            connection.id(), streak.failures(), latest.finishedAt().plus(waitAfter(streak.failures())));
        return true;
    }

    /**
     * Never due while a run is syncing; otherwise the schedule decides.
     */
    boolean isDue(ScimConnection connection, @Nullable ScimSyncRun latest, Instant now) {
        if (isSyncing(latest, now)) {
            return false;
        }
        return schedule.isDue(connection, latest, now);
    }

    /**
     * Yes when there are failures in a row and the retry wait after the latest run's finish has not elapsed.
     */
    boolean isBackingOff(@Nullable ScimSyncRun latest, Streak streak, Instant now) {
        if (streak.failures() == 0) {
            return false;
        }
        if (latest == null || latest.finishedAt() == null) {
            return false;
        }
        return now.isBefore(latest.finishedAt().plus(waitAfter(streak.failures())));
    }

    /** The backoff doubled for each failure in a row after the first, capped at the backoff cap. */
    Duration waitAfter(int failures) {
        // Expects failures of at least 1. With a backoff of 30s: 1 failure waits 30s, 2 wait 60s,
        // 4 wait 240s. The shift stops at 20 doublings (a factor of 1,048,576), and the result is
        // then capped at backoffCap.
        Duration wait = backoff.multipliedBy(1L << Math.min(failures - 1, MAX_DOUBLINGS));
        return wait.compareTo(backoffCap) > 0 ? backoffCap : wait;
    }

    /**
     * Counts the consecutive failed endings of the latest runs. A success, a cancel or a purge resets the
     * count; a run still running leaves it as it is.
     */
    Streak recordOutcome(String connectionId, @Nullable ScimSyncRun latest) {
        if (latest == null || latest.status() == ScimSyncStatus.RUNNING) {
            /* No outcome to record yet: the previous count is what still holds the retry back. */
            return streaks.getOrDefault(connectionId, Streak.NONE);
        }
        // A purge resets the count whatever its status.
        if (latest.kind() == ScimRunKind.PURGE || latest.status() == ScimSyncStatus.SUCCESS || latest.status() == ScimSyncStatus.CANCELED) {
            streaks.remove(connectionId);
            return Streak.NONE;
        }
        return streaks.compute(connectionId, (id, current) -> {
            /* The same run seen again on a later tick adds nothing. */
            if (current != null && current.runId().equals(latest.id())) {
                return current;
            }
            return new Streak(latest.id(), current == null ? 1 : current.failures() + 1);
        });
    }

    /** Forgets what is known about connections no longer scheduled, otherwise every one seen since start stays here. */
    private void forgetConnectionsThatAreGone(List<ScimConnection> scheduled) {
        Set<String> live = new HashSet<>(scheduled.size());
        scheduled.forEach(connection -> live.add(connection.id()));
        // retainAll on a keySet removes the matching entries from the map itself.
        streaks.keySet().retainAll(live);
        readFailures.keySet().retainAll(live);
        startFailures.keySet().retainAll(live);
    }

    /**
     * Whether this node is the primary of the cluster; without a cluster manager it is not.
     */
    private boolean isPrimary() {
        var manager = clusterManager.get();
        // The supplier may give null, for example before the cluster is ready, and the node then
        // stays idle.
        return manager != null && manager.self().primary();
    }

    /**
     * A run still marked RUNNING counts as syncing until it goes stale.
     */
    static boolean isSyncing(@Nullable ScimSyncRun latest, Instant now) {
        // A stale RUNNING run is treated as not syncing, so a run left marked RUNNING does not
        // block the connection or take a concurrency slot forever.
        return latest != null && latest.status() == ScimSyncStatus.RUNNING && !latest.isStale(now);
    }

    private static Failures failures(ConcurrentMap<String, Failures> byConnection, String connectionId, String what) {
        return byConnection.computeIfAbsent(connectionId, id -> new Failures(what));
    }

    private static void recovered(ConcurrentMap<String, Failures> byConnection, String connectionId) {
        // Removing the entry means the next failure starts a fresh Failures at count 1 and gets a
        // full report.
        var failures = byConnection.remove(connectionId);
        if (failures != null) {
            failures.recovered();
        }
    }

    /**
     * What a failure deserves in the log: a full report the first time or on a new cause, then silence while
     * the cause is unchanged and a summary every {@link #LOG_EVERY} failures.
     */
    static Report reportFor(long consecutiveFailures, boolean causeChanged) {
        // Same cause throughout: failure 1 is full, 2 to 9 are quiet, 10 is a summary, 11 to 19
        // are quiet, and 20 is a summary. A changed cause gets a full report but does not reset
        // the count.
        if (consecutiveFailures <= 1 || causeChanged) {
            return Report.FULL;
        }
        return consecutiveFailures % LOG_EVERY == 0 ? Report.SUMMARY : Report.QUIET;
    }

    enum Report {FULL, SUMMARY, QUIET}

    /**
     * The consecutive failures of one place stuck at the same cause, and the report each of them gets:
     * one full exception, quiet ticks while the cause is unchanged, a summary (times: N) every
     * {@link #LOG_EVERY}, and a full report again when the cause changes or the place works again.
     */
    static final class Failures {

        private final String what;
        private long count;
        private @Nullable String cause;

        Failures(String what) {
            this.what = what;
        }

        Report failed(Throwable e) {
            // The cause is the class plus the message, so a message that varies on every failure
            // makes each one a full report.
            String current = e.getClass().getName() + ": " + e.getMessage();
            count++;
            var report = reportFor(count, !current.equals(cause));
            cause = current;
            switch (report) {
                case FULL -> log.error("{} failed", what, e);
                case SUMMARY -> log.error("{} failed (times: {}, same cause as the last full report)", what, count);
                default -> {
                }
            }
            return report;
        }

        void recovered() {
            if (count > 0) {
                log.info("{} works again after {} failure(s) in a row", what, count);
            }
            count = 0;
            cause = null;
        }
    }

    /** The consecutive failures found behind the latest run, and the run they were found behind. */
    record Streak(@Nullable String runId, int failures) {
        static final Streak NONE = new Streak(null, 0);
    }

    /** A connection that is due, and the time it is due at, which orders the starts. */
    record Due(ScimConnection connection, Instant at) {
    }
}
