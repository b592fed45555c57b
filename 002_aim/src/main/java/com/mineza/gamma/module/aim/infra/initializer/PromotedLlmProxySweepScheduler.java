package com.mineza.gamma.module.aim.infra.initializer;

import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.api.license.LicenseManager;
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
 * Runs the {@link PromotedLlmProxySweep} on a fixed interval, so a promoted proxy whose providers have been
 * imported into the target environment since is picked up without an operator editing it by hand.
 *
 * <p>Same shape as {@link ModelRefreshScheduler}: a virtual-thread scheduler, started at boot, that no-ops off
 * the primary node and when un-licensed.
 */
public class PromotedLlmProxySweepScheduler {

    private static final Logger log = NodeLoggerFactory.getLogger(PromotedLlmProxySweepScheduler.class);

    private final PromotedLlmProxySweep sweep;

    private final @Nullable ClusterManager clusterManager;

    /** The licence is re-checked every tick, so a licence change after boot takes effect without a restart. */
    private final @Nullable LicenseManager licenseManager;

    private final @Nullable Duration interval;

    private final boolean enabled;

    private @Nullable ScheduledExecutorService executor;

    public PromotedLlmProxySweepScheduler(
            PromotedLlmProxySweep sweep,
            @Nullable ClusterManager clusterManager,
            @Nullable LicenseManager licenseManager,
            @Nullable Duration interval,
            boolean enabled
    ) {
        this.sweep = sweep;
        this.clusterManager = clusterManager;
        this.licenseManager = licenseManager;
        this.interval = interval;
        this.enabled = enabled;
    }

    /** Starts the scheduler thread, unless the sweep is disabled or given no positive interval. */
    @PostConstruct
    public void start() {
        // Unlike the model refresh, this ignores the remote loader. Only the flag and the interval
        // decide whether the sweep runs.
        if (!enabled || interval == null || interval.isZero() || interval.isNegative()) {
            log.info("LLM proxy promotion sweep is disabled (enabled={}, interval={})", enabled, interval);
            return;
        }
        // Virtual thread: each tick does blocking work.
        executor =
            Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().name("aim-llm-proxy-promotion-sweep").factory());
        long millis = interval.toMillis();
        // Runs never overlap, and the sweep depends on that because its watermark and retry maps
        // are not synchronized.
        executor.scheduleWithFixedDelay(this::tick, millis, millis, TimeUnit.MILLISECONDS);
        log.info("LLM proxy promotion sweep started, running every {}", interval);
    }

    @PreDestroy
    public void stop() {
        if (executor != null) {
            // Interrupts a sweep in progress. The in-memory watermarks go with this instance, so
            // the next start re-selects every proxy.
            executor.shutdownNow();
        }
    }

    /**
     * One sweep attempt. A run that throws would kill the periodic schedule, so every runtime failure is logged
     * and swallowed.
     */
    void tick() {
        try {
            if (!CatalogModuleLicense.isModuleLicensed(licenseManager)) {
                return;
            }
            // A null cluster manager is treated as a standalone node, and the sweep runs.
            if (clusterManager != null && !clusterManager.self().primary()) {
                return;
            }
            var outcome = sweep.sweep();
            // Runs with only unresolved or refused proxies stay quiet here, because the sweep
            // reports those gaps itself when they first appear or change.
            if (outcome.repointed() > 0 || outcome.failed() > 0) {
                log.info(
                    "LLM proxy promotion sweep: re-pointed {}, waiting for providers {}, refused {}, failed {}",
                    outcome.repointed(),
                    outcome.unresolved(),
                    outcome.refused(),
                    outcome.failed()
                );
            }
        } catch (RuntimeException e) {
            log.warn("LLM proxy promotion sweep tick failed; retrying on the next interval", e);
        }
    }
}
