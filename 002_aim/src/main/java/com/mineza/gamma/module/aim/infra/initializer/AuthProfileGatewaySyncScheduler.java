package com.mineza.gamma.module.aim.infra.initializer;

import io.gravitee.node.logging.NodeLoggerFactory;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Drives the periodic re-sync of {@link AuthProfileGatewaySyncInitializer} on a configured interval,
 * so out-of-band drift is corrected within a bounded delay with no restart.
 *
 * <p>The scheduler owns a single thread and uses fixed-delay, so a long sync never overlaps the next
 * one. When disabled, or with a missing, zero or negative interval, the sync runs on boot only.
 */
public class AuthProfileGatewaySyncScheduler {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthProfileGatewaySyncScheduler.class);

    private final AuthProfileGatewaySyncInitializer sync;
    private final @Nullable Duration interval;
    private final boolean enabled;

    private @Nullable ScheduledExecutorService executor;

    public AuthProfileGatewaySyncScheduler(
        AuthProfileGatewaySyncInitializer sync,
        @Nullable Duration interval,
        boolean enabled
    ) {
        this.sync = sync;
        this.interval = interval;
        this.enabled = enabled;
    }

    /** Starts the periodic re-sync on its own thread. */
    @PostConstruct
    public void start() {
        // Any of these conditions leaves executor null, which stop() tolerates.
        if (!enabled || interval == null || interval.isZero() || interval.isNegative()) {
            log.info("Credential gateway sync scheduler is disabled (enabled={}, interval={}); the sync runs on boot only", enabled, interval);
            return;
        }
        // One thread with a fixed delay: each pass is timed from the end of the previous one, so
        // two passes never overlap.
        this.executor = Executors.newSingleThreadScheduledExecutor(
            Thread.ofVirtual().name("aim-credential-sync").factory()
        );
        // The first run comes one interval after start, not at once. For example, PT5M runs at
        // about 5, 10 and 15 minutes, each shifted by how long the earlier passes took.
        long intervalMillis = interval.toMillis();
        executor.scheduleWithFixedDelay(this::syncTick, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        log.info("Credential gateway sync scheduler started, syncing every {}", interval);
    }

    @PreDestroy
    public void stop() {
        if (executor != null) {
            // Interrupts a pass that is running instead of waiting for it to finish.
            executor.shutdownNow();
        }
    }

    /**
     * The catch is required: with scheduleWithFixedDelay, an uncaught exception cancels all later
     * runs.
     */
    void syncTick() {
        try {
            sync.syncOnce();
        } catch (RuntimeException e) {
            // A throw must never kill the fixed-delay schedule — log and stay on cadence so the next
            // tick corrects whatever this one missed.
            log.warn("Credential gateway sync tick failed; retrying on the next interval. Reason: {}", e.getMessage());
        }
    }
}
