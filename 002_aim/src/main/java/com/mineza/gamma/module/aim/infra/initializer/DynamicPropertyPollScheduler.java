package com.mineza.gamma.module.aim.infra.initializer;

import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.CronScheduleClient;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DynamicPropertyScheduleCoordinator;
import com.mineza.gamma.module.aim.core.deployable.use_case.PollDynamicPropertyProviderUseCase;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ApiExecutionContextResolver;

import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Scheduled poll driver for dynamic property providers.
 *
 * Owns a single-threaded ScheduledExecutorService for fire orchestration and hands the actual poll
 * work to a separate Executor so a slow provider response cannot delay the next fire. Per-provider
 * cron uses {@link CronScheduleClient#nextFireTimes} to compute precise next-fire times.
 *
 * Cluster-safety: {@link ClusterManager#self()} is consulted at every fire — only the cluster's
 * primary node actually polls the provider. Other nodes reschedule themselves but do no IO. When no
 * ClusterManager is present the local node is treated as the primary so polling still runs.
 *
 * Poll failures are logged and never thrown out of the scheduler thread.
 */
public class DynamicPropertyPollScheduler implements DynamicPropertyScheduleCoordinator {

    private static final Logger log = NodeLoggerFactory.getLogger(DynamicPropertyPollScheduler.class);

    /**
     * Passed as the acting user for every scheduled poll.
     */
    private static final String SCHEDULER_USER_ID = "dynamic-property-scheduler";
    /**
     * Fixed delay before retrying a tick whose config read threw; it does not back off.
     */
    private static final Duration TRANSIENT_FAILURE_RETRY_DELAY = Duration.ofSeconds(60);

    private final DynamicPropertyProviderConfigRepository configRepository;
    private final CronScheduleClient cronScheduleClient;
    private final ApiExecutionContextResolver executionContextResolver;
    private final PollDynamicPropertyProviderUseCase pollUseCase;
    private final ClusterManager clusterManager;
    private final Clock clock;
    private final Executor pollExecutor;

    /** One ScheduledFuture per apiId — driven by cron's nextFireTimes. */
    final Map<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    /** Api ids whose poll is currently running or queued; guards against overlapping polls. */
    private final Set<String> pollsInFlight = ConcurrentHashMap.newKeySet();

    /**
     * Created in start(). Until then it is null, and runOnSchedulerThread and scheduleNext treat
     * that as not started.
     */
    private ScheduledExecutorService executor;

    public DynamicPropertyPollScheduler(
        DynamicPropertyProviderConfigRepository configRepository,
        CronScheduleClient cronScheduleClient,
        ApiExecutionContextResolver executionContextResolver,
        PollDynamicPropertyProviderUseCase pollUseCase,
        ClusterManager clusterManager,
        Clock clock,
        Executor pollExecutor
    ) {
        this.configRepository = configRepository;
        this.cronScheduleClient = cronScheduleClient;
        this.executionContextResolver = executionContextResolver;
        this.pollUseCase = pollUseCase;
        this.clusterManager = clusterManager;
        this.clock = clock;
        this.pollExecutor = pollExecutor;
    }

    @PostConstruct
    public void start() {
        // The executor must exist before the initial scheduling, because scheduleNext drops every
        // api while it is null.
        executor =
            Executors.newSingleThreadScheduledExecutor(
                Thread.ofVirtual().name("aim-dynamic-property-scheduler").factory()
            );
        List<DynamicPropertyProviderConfigRepository.ApiConfig> enabled = configRepository.findAllEnabled();
        // Scheduled directly rather than through runOnSchedulerThread, because no fire can happen
        // before these futures exist.
        enabled.forEach(apiConfig -> scheduleNext(apiConfig.apiId(), apiConfig.config()));
        log.info("Dynamic property poll scheduler started with {} enabled provider(s)", enabled.size());
    }

    @PreDestroy
    public void stop() {
        if (executor != null) {
            // shutdownNow drops any fires still queued.
            executor.shutdownNow();
        }
        // The poll executor is shut down too when it is an ExecutorService; a plain Executor is
        // left running.
        if (pollExecutor instanceof ExecutorService pollExecutorService) {
            pollExecutorService.shutdownNow();
        }
    }

    @Override
    public void reschedule(String apiId, DynamicPropertyProviderConfig config) {
        // Cancel and schedule run as one step on the scheduler thread, so no fire can slip in
        // between them.
        runOnSchedulerThread(() -> {
            cancelExisting(apiId);
            scheduleNext(apiId, config);
        });
    }

    @Override
    public void cancel(String apiId) {
        runOnSchedulerThread(() -> cancelExisting(apiId));
    }

    /**
     * Runs a schedule mutation on the scheduler thread and waits for it, so cancel/reschedule are
     * totally ordered with the executor's own fires — a tick can never re-arm a future after the
     * caller's reschedule/cancel has returned. Falls back to a direct call when the scheduler has
     * not started or is shut down.
     */
    private void runOnSchedulerThread(Runnable task) {
        if (executor == null || executor.isShutdown()) {
            task.run();
            return;
        }
        try {
            // Blocks the caller until the mutation has run. An interrupt abandons the wait, but
            // the submitted task can still run afterwards.
            executor.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.warn("Dynamic property poll: scheduler task failed", e.getCause());
        }
    }

    private void cancelExisting(String apiId) {
        ScheduledFuture<?> existing = scheduledTasks.remove(apiId);
        if (existing != null) {
            // On the scheduler thread no tick for this api is executing at this point, so
            // cancel(false) only drops the pending fire.
            existing.cancel(false);
        }
    }

    private void scheduleNext(String apiId, DynamicPropertyProviderConfig config) {
        // Once shut down, nothing is re-armed; ticks and reschedules stop creating new fires.
        if (executor == null || executor.isShutdown()) {
            return;
        }
        // Disabled configs and blank crons get no future. A later reschedule with a usable config
        // arms one again.
        if (!config.enabled() || config.cronSchedule() == null || config.cronSchedule().isBlank()) {
            return;
        }
        List<Instant> next;
        try {
            // Only the next single fire time is requested. Each tick computes the one after it
            // from the config it reads.
            next = cronScheduleClient.nextFireTimes(config.cronSchedule(), clock.instant(), 1);
        } catch (IllegalArgumentException e) {
            // An invalid cron expression must not crash the scheduler: log and skip this api.
            log.warn("Dynamic property poll: invalid cron expression for api {}, not scheduling", apiId, e);
            return;
        }
        // With no upcoming fire time, the api stays unscheduled until it is rescheduled.
        if (next.isEmpty()) {
            return;
        }
        // Clamped at zero, so a fire time already in the past fires at once. For example, a next
        // fire at 12:00:30 read at 12:00:10 gives 20000 ms.
        long delayMillis = Math.max(0L, Duration.between(clock.instant(), next.get(0)).toMillis());
        ScheduledFuture<?> scheduled = executor.schedule(() -> tick(apiId), delayMillis, TimeUnit.MILLISECONDS);
        // put replaces an earlier entry without cancelling it, so callers remove or cancel the old
        // future first.
        scheduledTasks.put(apiId, scheduled);
    }

    void tick(String apiId) {
        // This fire has finished, so its future leaves the map; scheduleNext below, or the retry
        // in the catch, puts its successor.
        scheduledTasks.remove(apiId);
        DynamicPropertyProviderConfig current;
        try {
            current = configRepository.findByApiId(apiId).orElse(null);
        } catch (RuntimeException e) {
            // A transient DB blip must not break the cadence: the tick has already removed this
            // api's scheduledTasks entry, so without rescheduling here it would never fire again.
            // Re-arm a short retry — the next tick re-reads the config.
            log.warn("Dynamic property poll: failed to load config for api {}; retrying in {}", apiId, TRANSIENT_FAILURE_RETRY_DELAY, e);
            if (executor != null && !executor.isShutdown()) {
                scheduledTasks.put(
                    apiId,
                    executor.schedule(() -> tick(apiId), TRANSIENT_FAILURE_RETRY_DELAY.toMillis(), TimeUnit.MILLISECONDS)
                );
            }
            return;
        }
        // An api deleted or disabled since the last fire drops out here and gets no successor
        // future.
        if (current == null || !current.enabled()) {
            return;
        }
        // Only the primary node (or a node without a cluster manager) polls; every node reschedules.
        if (clusterManager == null || clusterManager.self().primary()) {
            // The poll is handed off, so the next fire is armed right away and is not delayed by
            // the poll.
            pollAsync(apiId);
        }
        // Re-arming on every node lets a node that becomes primary poll on its next fire with no
        // reschedule.
        scheduleNext(apiId, current);
    }

    /**
     * Runs one poll asynchronously on the poll executor so the scheduler thread never blocks on
     * an upstream call. A poll whose previous run is still in flight skips this cycle.
     */
    private void pollAsync(String apiId) {
        // add returns false when a poll for this api is already in flight; the skipped cycle is
        // not made up later.
        if (!pollsInFlight.add(apiId)) {
            log.warn("Dynamic property poll: previous poll for api {} is still running, skipping this cycle", apiId);
            return;
        }
        pollExecutor.execute(() -> {
            try {
                pollOnce(apiId);
            } catch (RuntimeException e) {
                log.warn("Dynamic property poll tick failed for api {}", apiId, e);
            } finally {
                // Cleared in finally so that a failed poll does not block every later cycle for
                // this api.
                pollsInFlight.remove(apiId);
            }
        });
    }

    private void pollOnce(String apiId) {
        // An unresolved context skips only this poll; the schedule keeps firing.
        ExecutionContext executionContext = executionContextResolver.resolve(apiId).orElse(null);
        if (executionContext == null) {
            log.warn("Dynamic property poll: could not resolve the execution context for api {}, skipping this poll", apiId);
            return;
        }
        PollDynamicPropertyProviderUseCase.Output output = pollUseCase.execute(
            new PollDynamicPropertyProviderUseCase.Input(apiId, executionContext, SCHEDULER_USER_ID)
        );
        // Keys already defined as static properties are reported here and are not treated as a
        // failure.
        if (!output.skippedConflicts().isEmpty()) {
            log.warn(
                "Dynamic property poll for api {} skipped {} key(s) already defined as static properties: {}",
                apiId,
                output.skippedConflicts().size(),
                output.skippedConflicts()
            );
        }
    }
}
